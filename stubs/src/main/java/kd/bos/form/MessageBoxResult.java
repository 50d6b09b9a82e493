// Stand-in for the platform's forms: the button a confirm box was closed with (the OK of OKCancel reports Yes, Cancel reports No).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
