// Stand-in for the platform's forms: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
