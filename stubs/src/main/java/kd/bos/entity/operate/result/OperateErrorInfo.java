// Stand-in for the platform's operation error line (level, title, message), shown by the form's operation result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private ErrorLevel level;
    private String title;
    private String message;

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
