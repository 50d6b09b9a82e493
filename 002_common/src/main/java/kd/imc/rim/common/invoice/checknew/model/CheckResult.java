/*
 * Plain result holder returned by the check services.
 */
package kd.imc.rim.common.invoice.checknew.model;

/**
 * 查验结果：errcode（0000 为成功）、description 和查验得到的发票实体
 */
public class CheckResult {

    private String errcode;
    private String description;
    /**
     * Untyped; RecognitionCheckHelper casts successful check-and-save data to JSONObject.
     */
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Prints the whole data object, so the text grows with the invoice entity.
        return "CheckResult{errcode=" + errcode + ", description=" + description + ", data=" + data + "}";
    }
}
