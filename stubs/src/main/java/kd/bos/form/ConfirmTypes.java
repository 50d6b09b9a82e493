// Stand-in for the platform's forms: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
