// Stand-in for the platform's forms: a custom client control that is fed data.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        record("data", data);
    }
}
