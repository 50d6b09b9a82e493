/*
 * Helpers for deduction selection. getDkType reads a taxpayer's channel from rim_taxpayer_config.
 * A list's query type is mapped to a deduction purpose, and that purpose shapes both the common
 * select parameters and each invoice's JSON. The tax period for each tax number is kept in
 * CacheHelper under a prefixed key: callers check updateSkssq, store the channel's answer with
 * cacheSkssq, and read the first period with getSkssq.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 抵扣勾选常量
 */
public class DeductionConstant {

    /**
     * 抵扣用途：1抵扣 2不抵扣 3退税
     */
    private static final String DEDUCTION_PURPOSE_DEDUCT = "1";
    private static final String DEDUCTION_PURPOSE_UNDEDUCT = "2";
    private static final String DEDUCTION_PURPOSE_DRAWBACK = "3";

    /**
     * 税款所属期缓存，过期后重新向收票通道查询
     */
    private static final String SKSSQ_CACHE_KEY = "rim_deduct_skssq_";
    /**
     * 7200 in CacheHelper's timeout unit; once the entry is gone, updateSkssq reports true again.
     */
    private static final int SKSSQ_CACHE_TIMEOUT = 2 * 60 * 60;

    /**
     * 纳税人的收票通道（DeductServiceFactory 按它创建抵扣服务），未配置时为空串
     */
    public static String getDkType(String taxNo) {
        // Blank tax numbers skip the query; a missing config row or a null dk_type also gives "",
        // so callers never get null.
        if (StringUtils.isBlank(taxNo)) {
            return "";
        }
        DynamicObject config = QueryServiceHelper.queryOne("rim_taxpayer_config", "dk_type", new QFilter[]{new QFilter("tax_no", "=", taxNo)});
        return config == null ? "" : StringUtils.defaultString(config.getString("dk_type"));
    }

    public static String getDeductionPurposeByQueryType(String queryType) {
        // Any other value, null included, falls through to purpose "1".
        if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            return DEDUCTION_PURPOSE_UNDEDUCT;
        }
        if ("drawback".equals(queryType)) {
            return DEDUCTION_PURPOSE_DRAWBACK;
        }
        return DEDUCTION_PURPOSE_DEDUCT;
    }

    /**
     * 勾选、撤销勾选的公共参数；抵扣为1、不抵扣为4，撤销时取负值，退税只传抵扣用途
     *
     * @param queryType   列表查询类型
     * @param operateType deduction_select 或 deduction_unselect
     * @param invoiceType 列表的发票类型
     */
    public static JSONObject getSelectParamJson(Object queryType, String operateType, Long invoiceType) {
        // String.valueOf turns a null queryType into "null", which maps to purpose "1"; the raw
        // queryType object is still what goes into the JSON.
        String deductionPurpose = getDeductionPurposeByQueryType(String.valueOf(queryType));
        JSONObject param = new JSONObject();
        param.put("queryType", queryType);
        param.put("invoiceType", invoiceType);
        param.put("deductionPurpose", deductionPurpose);
        String deductibleMode = null;
        // Example: queryType "undeduction" with operateType "deduction_unselect" gives purpose "2"
        // and deductibleMode "-4"; "drawback" gives purpose "3" and no deductibleMode key at all.
        if (DEDUCTION_PURPOSE_DEDUCT.equals(deductionPurpose)) {
            deductibleMode = "1";
        } else if (DEDUCTION_PURPOSE_UNDEDUCT.equals(deductionPurpose)) {
            deductibleMode = "4";
        }
        if (deductibleMode != null) {
            param.put("deductibleMode", "deduction_unselect".equals(operateType) ? "-" + deductibleMode : deductibleMode);
        }
        return param;
    }

    /**
     * 单张发票的勾选参数，buyerTaxNo、orgId 供按税号分组后移到公共参数
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String deductionPurpose) {
        JSONObject json = new JSONObject();
        json.put("id", invoice.get("id"));
        json.put("serialNo", invoice.getString("serial_no"));
        // org and invoice_type go through DynamicObjectUtil to get a Long value rather than the
        // raw field value.
        json.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
        json.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
        json.put("salerTaxNo", invoice.getString("saler_tax_no"));
        json.put("salerName", invoice.getString("saler_name"));
        json.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        json.put("etaxInvoiceNo", invoice.getString("electronic_no"));
        json.put("invoiceDate", invoice.getDate("invoice_date"));
        json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        json.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
        json.put("invoiceStatus", invoice.getString("invoice_status"));
        json.put("deductionPurpose", deductionPurpose);
        // notDeductibleType is sent only with purpose "2", the same not-deduct case that gets mode
        // 4 in getSelectParamJson.
        if (DEDUCTION_PURPOSE_UNDEDUCT.equals(deductionPurpose)) {
            json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        }
        return json;
    }

    /**
     * 是否需要重新查询税款所属期（没有缓存或已过期）
     */
    public static boolean updateSkssq(String taxNo) {
        // True when nothing is cached or the cached value is blank, so a blank answer stored by
        // cacheSkssq still forces a new query.
        return StringUtils.isBlank(CacheHelper.get(SKSSQ_CACHE_KEY + taxNo));
    }

    /**
     * @param skssq 通道返回的所属期，可能为多个，如"202405;202404"
     */
    public static void cacheSkssq(String taxNo, String skssq) {
        CacheHelper.put(SKSSQ_CACHE_KEY + taxNo, skssq, SKSSQ_CACHE_TIMEOUT);
    }

    /**
     * 缓存的当前所属期（多个时取第一个），没有缓存时为空串
     */
    public static String getSkssq(String taxNo) {
        String skssq = CacheHelper.get(SKSSQ_CACHE_KEY + taxNo);
        if (StringUtils.isBlank(skssq)) {
            return "";
        }
        // split keeps the order of the cached text, so the first listed period wins, and a value
        // without ';' is returned whole.
        return skssq.split(";")[0];
    }
}
