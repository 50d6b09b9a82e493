package kd.imc.rim.common.message.exception;

import kd.imc.rim.common.constant.ErrorType;

/**
 * Business error carrying a result code and a message. It is unchecked, so it passes through
 * callers that declare nothing; without a code it reports ErrorType.FAIL.
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;

    /**
     * errorMsg is also the exception message, so getMessage and getErrorMsg return the same text.
     */
    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(String errorMsg) {
        this(ErrorType.FAIL.getCode(), errorMsg);
    }

    /**
     * The cause is kept for the stack trace, and the code is always ErrorType.FAIL.
     */
    public MsgException(Throwable cause, String errorMsg) {
        super(errorMsg, cause);
        this.errorCode = ErrorType.FAIL.getCode();
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
