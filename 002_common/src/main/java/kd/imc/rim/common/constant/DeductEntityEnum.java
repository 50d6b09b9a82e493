/*
 * Maps each deduction invoice type code to the key of the entry entity that holds those invoices
 * and to a localized type label, so callers can turn a code into an entry key or label and an
 * entry key back into a code. Both lookups scan values() in declaration order and return the first
 * match, and because codes and entry keys are each distinct, at most one constant can match.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 查询条件 -发票类型枚举
 *
 */
public enum DeductEntityEnum {
    SPECIAL_ELECTRON("2", "entryentity2",new MultiLangEnumBridge( "增值税电子专用发票", "DeductEntityEnum_0", "imc-rim-common")),
    SPECIAL_PAPER("4", "entryentity4",new MultiLangEnumBridge( "增值税专用纸质发票", "DeductEntityEnum_1", "imc-rim-common")),
    MOTOR_INVOICE("12", "entryentity12",new MultiLangEnumBridge( "机动车发票", "DeductEntityEnum_2", "imc-rim-common")),
    TOLL_ELECTRON("15", "entryentity15",new MultiLangEnumBridge( "电子通行费发票", "DeductEntityEnum_3", "imc-rim-common")),
    ORDINARY_ELECTRON("1", "entryentity1",new MultiLangEnumBridge( "增值税电子发票", "DeductEntityEnum_4", "imc-rim-common")),
    ELECTRON_ORDINARY("26", "entryentity26",new MultiLangEnumBridge( "数电票（普通发票）", "DeductEntityEnum_5", "imc-rim-common")),
    TRAIN_INVOICE("9", "entryentity9",new MultiLangEnumBridge( "火车票", "DeductEntityEnum_6", "imc-rim-common")),
    AIR_INVOICE("10", "entryentity10",new MultiLangEnumBridge( "飞机票", "DeductEntityEnum_7", "imc-rim-common")),
    TRANSPORT_INVOICE("16", "entryentity16",new MultiLangEnumBridge( "客运票", "DeductEntityEnum_8", "imc-rim-common")),
    BOAT_INVOICE("20", "entryentity20",new MultiLangEnumBridge( "轮船票", "DeductEntityEnum_9", "imc-rim-common")),
    CUSTOM_INVOICE("21", "entryentity21",new MultiLangEnumBridge( "海关缴款书", "DeductEntityEnum_10", "imc-rim-common")),
    ELECTRIC_INVOICE("27", "entryentity27",new MultiLangEnumBridge( "数电专票", "DeductEntityEnum_11", "imc-rim-common")),
    AIR_ELE_INVOICE("28", "entryentity28",new MultiLangEnumBridge( "数电票（航空运输电子客票行程单）", "DeductEntityEnum_12", "imc-rim-common")),
    ;

    /**
     * Invoice type code as a string, such as "27"; the lookups compare it with equals, so "027"
     * would not match.
     */
    private String code;
    /**
     * Holds the entry-entity key ("entryentity" followed by the code), not a display label; the
     * label comes from bridge.
     */
    private String name;
    private MultiLangEnumBridge bridge;

    DeductEntityEnum(String code, String name, MultiLangEnumBridge bridge) {
        this.code = code;
        this.name = name;
        this.bridge = bridge;
    }

    /**
     * Returns ORDINARY_ELECTRON instead of null for an unknown or null code: "27" gives
     * ELECTRIC_INVOICE, but "99" also gives ORDINARY_ELECTRON, so callers cannot tell a miss from
     * a real "1".
     */
    public static DeductEntityEnum getDeductEntityEnum(String code) {
        for (DeductEntityEnum deductEntityEnum : DeductEntityEnum.values()) {
            if (deductEntityEnum.getCode().equals(code)) {
                return deductEntityEnum;
            }
        }
        return ORDINARY_ELECTRON;
    }

    /**
     * Reverses the entry key, e.g. "entryentity15" returns "15"; an unmatched or null name returns
     * an empty string.
     */
    public static String getCodeByName(String name) {
        for (DeductEntityEnum deductEntityEnum : DeductEntityEnum.values()) {
            if (deductEntityEnum.getName().equals(name)) {
                return deductEntityEnum.getCode();
            }
        }
        return "";
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the text through the bridge on every call; the enum keeps no copy of it.
     */
    public String getInvoiceTypeName() {
        return bridge.loadKDString();
    }

}
