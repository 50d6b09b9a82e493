package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;

/**
 * Builds the result JSON {errcode, description, data} used between the services. Success is
 * errcode "0000" (ErrorType.SUCCESS).
 */
public class ResultContant {

    /**
     * These key names are what isSuccess and the receivers read.
     */
    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";
    private static final String DATA = "data";

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(ErrorType.SUCCESS);
    }

    public static JSONObject createSuccessJSONObject(Object data) {
        JSONObject result = createSuccessJSONObject();
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put(ERRCODE, errcode);
        result.put(DESCRIPTION, description);
        return result;
    }

    public static JSONObject createJSONObject(ErrorType errorType) {
        // The ErrorType's code and name become errcode and description.
        return createJSONObject(errorType.getCode(), errorType.getName());
    }

    /**
     * The code comes from the exception's error code, FAIL when it has none.
     */
    public static JSONObject createJSONObject(KDException e) {
        String code = e.getErrorCode() == null ? ErrorType.FAIL.getCode() : e.getErrorCode().getCode();
        return createJSONObject(code, e.getMessage());
    }

    /**
     * A null result counts as a failure.
     */
    public static boolean isSuccess(JSONObject result) {
        // Only errcode decides, so any result built with "0000" counts as success whatever its
        // description.
        return result != null && ErrorType.SUCCESS.getCode().equals(result.getString(ERRCODE));
    }
}
