/*
 * Holds a recognition outcome as an error code, its description and the recognized invoices; all
 * three stay null until set.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.util.List;

/**
 * 识别结果：errcode（0000 为成功）、description 和识别出的发票
 */
public class RecognitionResult {

    private String errcode;
    private String description;
    /**
     * Elements are typed only as Object, so consumers must know the concrete invoice type they
     * expect.
     */
    private List<Object> data;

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

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
