// Stand-in for the platform's forms: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal
}
