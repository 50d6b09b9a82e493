/*
 * Lists the input invoice types with their numeric code, their Lq fplx (null where there is none)
 * and their detail entity, and converts between them. The aws type is just the code as text, so
 * lookups by aws type and by code scan the same values; getByCode backs getAwsType, getEntity and
 * needClassOfInvoice. Several types share an entity: for example, codes 1, 3 and 5 all use
 * rim_inv_ordinary.
 */
package kd.imc.rim.common.constant;

/**
 * 进项发票类型。code 与 DeductEntityEnum、DeductInvoiceTypeEnum 的编码一致，其文本即发票云识别、查验和下载接口使用的
 * 类型（awsType，如数电普票 "26"、数电专票 "27"）；lqType 是乐企接口的发票类型（fplx），海关缴款书和代扣代缴
 * 完税凭证走单独的接口，没有 fplx；entity 是按类型存放发票明细的实体。
 */
public enum InputInvoiceTypeEnum {
    ORDINARY_ELECTRON(1L, "10", "rim_inv_ordinary"),
    SPECIAL_ELECTRON(2L, "08", "rim_inv_special"),
    ORDINARY_PAPER(3L, "04", "rim_inv_ordinary"),
    SPECIAL_PAPER(4L, "01", "rim_inv_special"),
    ORDINARY_ROLL(5L, "11", "rim_inv_ordinary"),
    /**
     * Types with a null lqType are never matched by getAwsTypeByLqType.
     */
    GENERAL_ELECTRON(6L, null, "rim_inv_general"),
    AIR_INVOICE(10L, null, "rim_inv_air"),
    MOTOR_INVOICE(12L, "03", "rim_inv_motor"),
    USEDCAR_INVOICE(13L, "15", "rim_inv_used_car"),
    TOLL_ELECTRON(15L, "14", "rim_inv_toll"),
    HGJKS(21L, null, "rim_inv_customs"),
    ELECTRIC_ORDINARY(26L, "82", "rim_inv_electric"),
    ELECTRIC_SPECIAL(27L, "81", "rim_inv_electric"),
    AIR_ELE_INVOICE(28L, "61", "rim_inv_air_ele"),
    TRAIN_ELE_INVOICE(29L, "51", "rim_inv_train_ele"),
    FINANCIAL_INVOICE(30L, null, "rim_inv_financial"),
    OVERSEA_INVOICE(31L, null, "rim_inv_oversea"),
    WITHHOLDING(47L, null, "rim_inv_withholding"),
    ;

    private Long code;
    private String lqType;
    private String entity;

    InputInvoiceTypeEnum(Long code, String lqType, String entity) {
        this.code = code;
        this.lqType = lqType;
        this.entity = entity;
    }

    public Long getCode() {
        return code;
    }

    /**
     * For example, ELECTRIC_SPECIAL gives "27", the same text as its code.
     */
    public String getAwsType() {
        return String.valueOf(code);
    }

    public String getLqType() {
        return lqType;
    }

    private static InputInvoiceTypeEnum getByCode(Long code) {
        for (InputInvoiceTypeEnum value : values()) {
            // equals is called on the stored code, so a null argument matches nothing and the
            // method returns null.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Unknown or null aws types give null.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        for (InputInvoiceTypeEnum value : values()) {
            // Matching is exact text, so "027" or " 27" finds nothing.
            if (value.getAwsType().equals(awsType)) {
                return value.code;
            }
        }
        return null;
    }

    /**
     * Unknown or null codes give null.
     */
    public static String getAwsType(Long code) {
        InputInvoiceTypeEnum value = getByCode(code);
        return value == null ? null : value.getAwsType();
    }

    /**
     * An fplx with no matching type gives "", so the caller drops the row.
     */
    public static String getAwsTypeByLqType(String lqType) {
        for (InputInvoiceTypeEnum value : values()) {
            // The null check skips types without an fplx; for example, "81" returns "27".
            if (value.lqType != null && value.lqType.equals(lqType)) {
                return value.getAwsType();
            }
        }
        return "";
    }

    /**
     * Entity holding the invoices of this type, looked up by serial_no; null for unknown codes.
     */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum value = getByCode(code);
        return value == null ? null : value.entity;
    }

    /**
     * 数电票（普票、专票、航空运输电子客票行程单、铁路电子客票），查验时比对价税合计
     */
    public static boolean isEleInvoice(Long code) {
        // The argument is compared against constant codes, so null gives false without a lookup.
        return ELECTRIC_ORDINARY.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)
                || AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }

    /**
     * 查验时用价税合计代替不含税金额的类型：二手车发票和数电票
     */
    public static boolean needReplaceAmountType(Long code) {
        return USEDCAR_INVOICE.code.equals(code) || isEleInvoice(code);
    }

    /**
     * 需要判断发票类别（电信、幼儿园）的类型；null 返回 false
     */
    public static boolean needClassOfInvoice(Long code) {
        InputInvoiceTypeEnum value = getByCode(code);
        // Compares the looked-up constant by identity; for example, code 26 gives true while 27
        // gives false.
        return value == ORDINARY_ELECTRON || value == SPECIAL_ELECTRON || value == ORDINARY_PAPER
                || value == SPECIAL_PAPER || value == TOLL_ELECTRON || value == ELECTRIC_ORDINARY
                || value == ELECTRIC_SPECIAL || value == GENERAL_ELECTRON || value == FINANCIAL_INVOICE;
    }
}
