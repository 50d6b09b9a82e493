/*
 * Download helpers. One reads whether a taxpayer uses async download from rim_taxpayer_config.
 * Others map aws invoice types to Lq types through InputInvoiceTypeEnum, passing the two electric
 * paper types through unchanged.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票下载常量
 */
public class InvoiceDownloadConstant {

    /**
     * 数电纸质发票（专票85、普票86）：乐企发票类型与aws发票类型相同
     */
    private static final String ELECTRIC_PAPER_SPECIAL = "85";
    private static final String ELECTRIC_PAPER_ORDINARY = "86";

    public static int getPageSizeFromConfig(int defaultValue, String key) {
        return RimConfigUtils.getPageSizeFromConfig(defaultValue, key);
    }

    /**
     * 纳税人是否走异步下载（向通道提交下载申请）
     */
    public static boolean isAsyncDown(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        DynamicObject config = QueryServiceHelper.queryOne("rim_taxpayer_config", "async_down", new QFilter[]{new QFilter("tax_no", "=", taxNo)});
        // Only async_down "1" counts; a missing config row, null or any other value means
        // synchronous download.
        return config != null && "1".equals(config.getString("async_down"));
    }

    public static boolean isElectricPaper(String type) {
        return ELECTRIC_PAPER_SPECIAL.equals(type) || ELECTRIC_PAPER_ORDINARY.equals(type);
    }

    public static Long getInvoiceTypeByAwsType(String awsType) {
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
    }

    /**
     * aws发票类型对应的乐企发票类型，乐企不支持的类型为空串
     */
    public static String getLqTypeByAwsType(String awsType) {
        // "85" and "86" are not in InputInvoiceTypeEnum, so without this check they would map to
        // "".
        if (isElectricPaper(awsType)) {
            return awsType;
        }
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (type.getAwsType().equals(awsType)) {
                // For example, "27" gives "81", while "21" has no fplx and gives "".
                return type.getLqType() == null ? "" : type.getLqType();
            }
        }
        return "";
    }
}
