// Stand-in for the platform's API result: success flag, error code ("success" on success), message and data.
package kd.bos.entity.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("success");
        result.setData(data);
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = fail(message);
        result.setErrorCode(errorCode);
        return result;
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", result.getSuccess());
        map.put("errorCode", result.getErrorCode());
        map.put("message", result.getMessage());
        map.put("data", result.getData());
        return map;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
