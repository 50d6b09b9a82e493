// Stand-in for the platform's forms: a text label.
package kd.bos.form.control;

public class Label extends Control {

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        record("text", text);
    }
}
