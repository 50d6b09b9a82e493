// Stand-in for the platform's forms: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
