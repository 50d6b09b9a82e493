/*
 * Validates one row of deduction data against rules for amounts, source and risk level. It returns
 * the first error text or null, and rewrites a valid risk level to its code in place. The checks
 * run in a fixed order: the amounts must parse as numbers, the effective tax must not exceed the
 * face tax in absolute value, the source must be one of two accepted values, and the risk level is
 * mapped to a code.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

/**
 * 抵扣相关工具
 */
public class DeductionUtils {

    /**
     * 校验税局抵扣类excel中一行发票的抵扣相关字段，并把发票风险等级转换为编码（1正常 2疑点发票 3异常凭证）
     *
     * @param invoice 一行发票数据
     * @return 错误信息，校验通过时为null
     */
    public static String checkDeductionFiled(JSONObject invoice) {
        // Each entry pairs the JSON key with the localized label used in the error text.
        String[][] amountFields = {
                {"invoiceAmount", ResManager.loadKDString("金额", "DeductionUtils_0", "imc-rim-common")},
                {"totalTaxAmount", ResManager.loadKDString("票面税额", "DeductionUtils_1", "imc-rim-common")},
                {"effectiveTaxAmount", ResManager.loadKDString("有效抵扣税额", "DeductionUtils_2", "imc-rim-common")}};
        for (String[] field : amountFields) {
            String value = invoice.getString(field[0]);
            // Thousands separators are removed only for this check, so "1,234.50" passes, and
            // blank values are skipped. The error message shows the original value.
            if (StringUtils.isNotBlank(value) && !BigDecimalUtil.isNumber(value.replace(",", "").trim())) {
                return String.format(ResManager.loadKDString("%1$s不是有效的数字：%2$s", "DeductionUtils_3", "imc-rim-common"), field[1], value);
            }
        }
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(StringUtils.trim(invoice.getString("totalTaxAmount")));
        BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(StringUtils.trim(invoice.getString("effectiveTaxAmount")));
        // Absolute values are compared, so negative amounts are held to the same limit. For
        // example, effective -100 against face -80 is rejected.
        if (effectiveTaxAmount.abs().compareTo(totalTaxAmount.abs()) > 0) {
            return ResManager.loadKDString("有效抵扣税额不能大于票面税额", "DeductionUtils_4", "imc-rim-common");
        }

        String invoiceSource = invoice.getString("invoiceSource");
        // A blank source is allowed. Otherwise the trimmed value must equal one of the two
        // constants.
        if (StringUtils.isNotBlank(invoiceSource) && !RimConstellationUntrans.DeductionUtils_105.equals(invoiceSource.trim())
                && !RimConstellationUntrans.DeductionUtils_106.equals(invoiceSource.trim())) {
            return String.format(ResManager.loadKDString("发票来源有误：%s", "DeductionUtils_5", "imc-rim-common"), invoiceSource);
        }

        String riskLevel = StringUtils.trim(invoice.getString("invoiceRiskLevel"));
        if (StringUtils.isNotBlank(riskLevel)) {
            String riskLevelCode;
            // Level "1" is reached either through the constant or through the literal 正常.
            if (RimConstellationUntrans.DeductionUtils_104.equals(riskLevel) || "正常".equals(riskLevel)) {
                riskLevelCode = "1";
            } else if (RimConstellationUntrans.DeductionUtils_107.equals(riskLevel)) {
                riskLevelCode = "2";
            } else if (RimConstellationUntrans.DeductionUtils_108.equals(riskLevel)) {
                riskLevelCode = "3";
            } else {
                // An unknown level returns an error and leaves the invoice unchanged.
                return String.format(ResManager.loadKDString("发票风险等级有误：%s", "DeductionUtils_6", "imc-rim-common"), riskLevel);
            }
            // The caller's object now holds "1", "2" or "3" in place of the text.
            invoice.put("invoiceRiskLevel", riskLevelCode);
        }
        return null;
    }
}
