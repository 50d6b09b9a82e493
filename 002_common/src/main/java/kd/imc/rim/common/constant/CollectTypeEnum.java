/*
 * Maps the collection method PC_SHUIPAN to its collect_type code "3".
 */
package kd.imc.rim.common.constant;

/**
 * 发票采集方式，code 为 collect_type 字段的取值
 */
public enum CollectTypeEnum {
    /**
     * 税盘
     */
    PC_SHUIPAN("3");

    private String code;

    CollectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
