/*
 * getInvoiceType asks isQdzp first, then tests the name against RimConstellationUntrans constants
 * in a fixed order, so an earlier match wins. getTypeByCode, working on the invoice code and
 * number, settles the cases the text leaves open. getInvoiceStatus likewise tests its constants in
 * order and defaults to "0".
 */
package kd.imc.rim.common.constant;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.untrans.RimConstellationUntrans;

/**
 * 税局导出 excel 中票种、发票状态的文字转换为发票类型、发票状态编码
 */
public class TaxExcelImportConstant {

    /**
     * Type code from the 票种 text; where the text leaves it open (ordinary paper, roll or toll,
     * or no text at all) the invoice code and number decide. Unknown gives "".
     */
    public static String getInvoiceType(String invoiceTypeName, String invoiceCode, String invoiceNo) {
        String name = StringUtils.trimToEmpty(invoiceTypeName);
        // isQdzp runs first, so a paper name that also contains a later constant still gets a
        // paper code.
        String qdzp = isQdzp(name);
        if (!qdzp.isEmpty()) {
            return qdzp;
        }
        // special is computed once and used both in the _112/_109 branch and in the special-name
        // branch below.
        boolean special = name.contains(RimConstellationUntrans.TaxExcelImportConstant_111);
        Long type;
        if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_112) || name.contains(RimConstellationUntrans.TaxExcelImportConstant_109)) {
            type = special ? InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode() : InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
        } else if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_116)) {
            type = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
        } else if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_115)) {
            type = InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
        } else if (special) {
            // Special names containing _108 give SPECIAL_ELECTRON (2); any other special name
            // gives SPECIAL_PAPER (4).
            type = name.contains(RimConstellationUntrans.TaxExcelImportConstant_108) ? InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode() : InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        } else if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_110)) {
            // Here the code only refines the text. With _107 the result is toll (15) only when the
            // code says toll, else ORDINARY_ELECTRON (1). Without _107 it is roll (5) only when
            // the code says roll, else ORDINARY_PAPER (3).
            Long codeType = getTypeByCode(invoiceCode, invoiceNo);
            if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_107)) {
                type = InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(codeType) ? codeType : InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
            } else {
                type = InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(codeType) ? codeType : InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
            }
        } else {
            // Names matching no constant, blank ones included, rely entirely on getTypeByCode.
            type = getTypeByCode(invoiceCode, invoiceNo);
        }
        return type == null ? "" : String.valueOf(type);
    }

    /**
     * 数电纸质发票（票种如“数电纸质发票（增值税专用发票）”“纸质发票（普通发票）”）返回对应的纸质发票类型编码，
     * 其它票种返回 ""。
     */
    public static String isQdzp(String invoiceTypeName) {
        String name = StringUtils.trimToEmpty(invoiceTypeName);
        // Either test is enough: _117 anywhere in the name, or a name starting with _118.
        if (!name.contains(RimConstellationUntrans.TaxExcelImportConstant_117) && !name.startsWith(RimConstellationUntrans.TaxExcelImportConstant_118)) {
            return "";
        }
        return String.valueOf(name.contains(RimConstellationUntrans.TaxExcelImportConstant_111)
                ? InputInvoiceTypeEnum.SPECIAL_PAPER.getCode() : InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
    }

    /**
     * 发票状态：0 正常，2 作废，3 红冲，4 异常，6 红字确认待确认（锁定），7 部分红冲，8 全额红冲；空白及其它文字按正常处理。
     */
    public static String getInvoiceStatus(String invoiceStatusName) {
        String name = StringUtils.trimToEmpty(invoiceStatusName);
        // _106 is checked before _103, so a name containing both gives "6".
        if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_106)) {
            return "6";
        }
        if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_103)) {
            // Within _103, _104 wins over _105, so a name containing both gives "7".
            if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_104)) {
                return "7";
            }
            return name.contains(RimConstellationUntrans.TaxExcelImportConstant_105) ? "8" : "3";
        }
        if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_101)) {
            return "2";
        }
        if (name.contains(RimConstellationUntrans.TaxExcelImportConstant_102)) {
            return "4";
        }
        return "0";
    }

    /**
     * 按发票代码判断类型：无代码且号码为 20 位是数电票；10 位代码第 8 位为 3、6 是普通发票，否则专用发票；
     * 12 位代码末两位 11 电子普通、12 通行费、13 电子专用、06/07 卷票，其余为纸质普通发票。
     */
    private static Long getTypeByCode(String invoiceCode, String invoiceNo) {
        if (StringUtils.isEmpty(invoiceCode)) {
            // Without a code, only a 20-character number is recognised, as ELECTRIC_ORDINARY (26);
            // a null number or any other length gives null.
            return invoiceNo != null && invoiceNo.length() == 20 ? InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode() : null;
        }
        if (invoiceCode.length() == 10) {
            // charAt(7) is the eighth character; for example, "1100191320" has '3' there and gives
            // ORDINARY_PAPER (3).
            char kind = invoiceCode.charAt(7);
            return kind == '3' || kind == '6' ? InputInvoiceTypeEnum.ORDINARY_PAPER.getCode() : InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        }
        // Lengths other than 10 and 12 give null, which getInvoiceType turns into "".
        if (invoiceCode.length() != 12) {
            return null;
        }
        // substring(10) is the last two characters; for example, "011001900411" ends in "11" and
        // gives ORDINARY_ELECTRON (1).
        switch (invoiceCode.substring(10)) {
            case "11":
                return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
            case "12":
                return InputInvoiceTypeEnum.TOLL_ELECTRON.getCode();
            case "13":
                return InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
            case "06":
            case "07":
                return InputInvoiceTypeEnum.ORDINARY_ROLL.getCode();
            default:
                return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
        }
    }
}
