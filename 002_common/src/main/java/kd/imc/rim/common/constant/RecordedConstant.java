/*
 * Builds the payloads and performs the updates for submitting, updating and revoking the tax
 * recording of invoices, and defines the map keys, field names and status and purpose codes those
 * steps use. createRecordedParam turns a queried invoice collection into JSON objects through
 * createRecordedSingle, which may make extra lookups in a type-specific invoice entity, and groups
 * the results by buyer tax number. RECORDED_QUERY_FEILDS lists every field that
 * createRecordedSingle reads, so a query built from it can supply that method.
 * batchUpateInvoiceMain writes purpose, status, time and period onto rim_invoice rows and onto the
 * matching type-specific rows found by serial number, then saves both sets.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
* @description: 入账常量
*/
public class RecordedConstant {

    /**
     * createRecordedSingle uses this logger for blank buyer tax numbers, blank purposes and number
     * parse failures.
     */
    private static Log logger = LogFactory.getLog(RecordedConstant.class);

    /**
    * Key-操作类型
     * 提交、修改、取消
    */
    public static final String OPERATE_TYPE = "operateType";

    /**
    * Key-下一阶段标记状态
    */
    public static final String NEXT_ENTRY_MARK_STATUS = "nextEntryMarkStatus";

    // 单据字段-税务入账状态
    public static final String TAX_RECORDED_STATUS = "tax_recorded_status";

    // 单据枚举-税务入账状态
    public static final String TAX_RECORDED_STATUS_01 = "01";
    /**
     * These are the recording status codes. When an invoice's status is blank,
     * createRecordedSingle reports it as 01.
     */
    public static final String TAX_RECORDED_STATUS_11 = "11";
    public static final String TAX_RECORDED_STATUS_02 = "02";
    public static final String TAX_RECORDED_STATUS_03 = "03";
    public static final String TAX_RECORDED_STATUS_06 = "06";

    // 单据字段-入账用途
    public static final String TAX_RECORDED_PURPOSE = "tax_recorded_purpose";

    // 单据枚举-入账用途
    public static final String TAX_RECORDED_PURPOSE_02 = "02";
    public static final String TAX_RECORDED_PURPOSE_03 = "03";

    // 单据字段-入账追溯期
    public static final String TAX_RECORDED_TIME = "tax_recorded_time";
    // 单据字段-所属期
    public static final String TAX_RECORDED_PERIOD = "tax_recorded_period";

    /**
     * The update_type values: batchUpateInvoiceMain writes time and period only when updateType
     * equals UPDATE_TYPE_TIME or UPDATE_TYPE_TIME_PURPOSE.
     */
    public static final String TAX_OPERATE_UPDATE_TYPE = "update_type";
    public static final String UPDATE_TYPE_TIME = "update_time";
    public static final String UPDATE_TYPE_PURPOSE = "update_purpose";
    public static final String UPDATE_TYPE_TIME_PURPOSE = "update_time_purpose";

    /**
     * 入账业务查询字段
     */
    public static final String RECORDED_QUERY_FEILDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount," +
            "effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose," +
            "tax_recorded_time,tax_recorded_period,account_date";

    /**
    * 获取税务入账参数
    */
    public static Map<String, List<JSONObject>> createRecordedParam(DynamicObjectCollection invoiceCollection, String opereateType) {
        // A null or empty collection yields null rather than an empty map, so callers must check
        // for null.
        if (null != invoiceCollection && invoiceCollection.size() > 0) {
            JSONArray invoice = new JSONArray();
            for (DynamicObject dynamicObject : invoiceCollection) {
                JSONObject recordedParam = createRecordedSingle(dynamicObject, opereateType);
                // createRecordedSingle returns null when a field fails number parsing, and that
                // invoice is then left out of the result.
                if (recordedParam != null) {
                    invoice.add(recordedParam);
                }
            }
            if (invoice.size() > 0) {
                // The invoices are grouped by buyerTaxNo. For example, three invoices with tax
                // numbers A, A and B give {A: [first, second], B: [third]}. A blank tax number is
                // stored as an empty string rather than null, so the null filter keeps it and all
                // such invoices share one group.
                return invoice.stream()
                        .map(t -> (JSONObject)t)
                        .filter(t -> t.getString("buyerTaxNo") != null)
                        .collect(Collectors.groupingBy(t -> t.getString("buyerTaxNo")));
            }
        }
        // The method also reaches here when every invoice failed conversion, so the result is null
        // even for a non-empty input.
        return null;
    }

    /**
     * 获取单个发票入账参数
     * @param invoice
     * @return
     */
    public static JSONObject createRecordedSingle(DynamicObject invoice, String opereateType){
        JSONObject param = new JSONObject();
        try {
            param.put("id", invoice.get("id"));
            param.put("serialNo", invoice.getString("serial_no"));
            // org is reduced to its long id and boxed, so the payload carries a number instead of
            // the org object.
            param.put("org", Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org"))));
            // A blank buyer tax number is still sent, as an empty string, after an info log. The
            // invoice is therefore not dropped at this step.
            if (StringUtils.isBlank(invoice.getString("buyer_tax_no"))) {
                logger.info("发票流水号：{}, 购方税号为空，不满足调用rpa/乐企入账提交接口", invoice.getString("serial_no"));
                param.put("buyerTaxNo", "");
            } else {
                param.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
            }
            param.put("salerName", invoice.getString("saler_name"));
            param.put("salerTaxNo", invoice.getString("saler_tax_no"));
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            param.put("invoiceType", invoiceType);
            param.put("invoiceCode", invoice.getString("invoice_code"));
            // 乐企发票号码
            param.put("etaxInvoiceNo", invoice.getString("electronic_no"));
            param.put("invoiceNo", invoice.getString("invoice_no"));
            param.put("invoiceDate", invoice.getDate("invoice_date"));
            String invoiceAmount = "0.00";
            String totalTaxAmount = "0.00";
            // Amounts default to "0.00". A non-null, non-zero amount is rounded to two decimals
            // HALF_UP, so 12.345 becomes "12.35", while null or zero stays "0.00".
            if (null != invoice.get("invoice_amount") && BigDecimalUtil.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("invoice_amount"))) != 0) {
                invoiceAmount = String.valueOf(BigDecimalUtil.transDecimal(invoice.get("invoice_amount")).setScale(2, RoundingMode.HALF_UP));
            }
            if (null != invoice.get("total_tax_amount") && BigDecimalUtil.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"))) != 0) {
                totalTaxAmount = String.valueOf(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount")).setScale(2, RoundingMode.HALF_UP));
            }
            param.put("invoiceAmount", invoiceAmount);
            param.put("totalTaxAmount", totalTaxAmount);
            // Integer.valueOf throws NumberFormatException for a null or non-numeric status. The
            // catch below then turns the whole invoice into a null result.
            param.put("invoiceStatus", Integer.valueOf(invoice.getString("invoice_status")));
            param.put("invoiceRiskLevel", convertInvoiceRiskLevel(invoice.getString("invoice_risk_level")));

            // 追溯期、所属期
            if (invoice.getDate(RecordedConstant.TAX_RECORDED_TIME) != null) {
                param.put("taxRecordedTime", invoice.getDate(RecordedConstant.TAX_RECORDED_TIME));
            }
            if (invoice.getDate(RecordedConstant.TAX_RECORDED_PERIOD) != null) {
                param.put("taxRecordedPeriod", invoice.getDate(RecordedConstant.TAX_RECORDED_PERIOD));
            }

            // 执行前入账状态参数
            String preTaxRecordedStatus = invoice.getString(RecordedConstant.TAX_RECORDED_STATUS);
            // A blank recording status is sent as 01 in preTaxRecordedStatus.
            if (StringUtils.isBlank(invoice.getString(RecordedConstant.TAX_RECORDED_STATUS))) {
                preTaxRecordedStatus = RecordedConstant.TAX_RECORDED_STATUS_01;
            }
            param.put("preTaxRecordedStatus", preTaxRecordedStatus);
            // 修改、取消时传递执行前入账状态及明细/入账uuid
            if("recorded_update".equals(opereateType) || "recorded_revoke".equals(opereateType)) {
                // Only for update and revoke does the payload repeat the prior status under a
                // second key and look up the stored uuids.
                param.put("preTaxRecordedStatusNewEtax", preTaxRecordedStatus);
                String serialNo = invoice.getString("serial_no");
                // The type-specific entity is chosen from invoice_type and matched by serial
                // number. If either the query or the load finds nothing, the mxuuid and rzuuid
                // keys are simply left out.
                String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
                QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] { serialNOFilter });
                if (idObject != null) {
                    DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                    if (invoiceDynamicObject != null) {
                        if (StringUtils.isNotBlank(invoiceDynamicObject.getString("recorded_mxuuid"))) {
                            // 明细uuid
                            param.put("mxuuid", invoiceDynamicObject.getString("recorded_mxuuid"));
                        }
                        if (StringUtils.isNotBlank(invoiceDynamicObject.getString("recorded_rzuuid"))) {
                            // 入账uuid
                            param.put("rzuuid", invoiceDynamicObject.getString("recorded_rzuuid"));
                        }
                    }
                }
            }

            // 入账用途参数，取消时固定为"06"
            String taxRecordedPurpose = invoice.getString(RecordedConstant.TAX_RECORDED_PURPOSE);
            // A blank purpose is sent as an empty string after an info log. The invoice itself is
            // still returned.
            if (StringUtils.isBlank(invoice.getString(RecordedConstant.TAX_RECORDED_PURPOSE))) {
                logger.info("发票流水号：{},入账用途为空，不满足调用rpa入账提交接口", invoice.getString("serial_no"));
                taxRecordedPurpose = "";
            }
            // On revoke the purpose sent is "06", the value of TAX_RECORDED_STATUS_06, whatever
            // purpose is stored. Other operations send the stored purpose.
            param.put("taxRecordedPurpose", "recorded_revoke".equals(opereateType) ? RecordedConstant.TAX_RECORDED_STATUS_06 : taxRecordedPurpose);
            return param;
        } catch (NumberFormatException e) {
            logger.error("类型转换异常", e);
        }
        return null;
    }

    /**
     * 转换风险等级
     *
     * @param invoiceRiskLevel
     * @return
     */
    public static String convertInvoiceRiskLevel(String invoiceRiskLevel) {
        // A blank level, "1", or any unknown code maps to the normal label. Only "2" and "3" map
        // to the suspicious and abnormal-voucher labels.
        if (StringUtils.isBlank(invoiceRiskLevel)) {
            return "正常";
        }
        switch (invoiceRiskLevel) {
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            default:
                return "正常";
        }
    }

    /**
     * 批量更新发票字段
     * 1-入账用途
     * 2-入账不足追溯期
     * 3-引用期间
     * @param ids 发票id
     */
    public static void batchUpateInvoiceMain(List<Object> ids, String taxRecordedPurpose,
                                             Date taxRecordedTime, Date taxRecordedPeriod, String taxRecordedStatus, String updateType) {
        // A null or empty id list returns before anything is loaded or saved.
        if (CollectionUtils.isEmpty(ids)){return;}

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),mainEntityType);
        if (dynamicObjects == null || dynamicObjects.length <= 0){return;}

        // Main rows are collected in one list, and type-specific rows are grouped by invoice type
        // so that each type's entity is saved in its own batch.
        List<DynamicObject> addDynamicObjects = new ArrayList<>(dynamicObjects.length);
        Map<Long, List<DynamicObject>> invoiceDynamicObjectMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 已有入账状态时，不可再提交
            String taxRecordedStatusDB = dynamicObject.getString(RecordedConstant.TAX_RECORDED_STATUS);
            // When updateType is "recorded_commit", rows that already carry any recording status
            // are skipped and are not saved.
            if (StringUtils.isNotBlank(taxRecordedStatusDB) && "recorded_commit".equals(updateType)){
                continue;
            }

            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
            // Rows without an invoice type, without a serial number, or without a matching
            // type-specific record are skipped. Such rows are not saved in either entity, which
            // keeps the two sides in step.
            if (invoiceType == null || invoiceType <= 0L){continue;}
            String serialNo = dynamicObject.getString("serial_no");
            if (StringUtils.isBlank(serialNo)) {continue;}
            String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
            QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] { serialNOFilter });
            if (idObject == null) { continue; }
            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);

            // 批量更新入账用途
            if (StringUtils.isNotBlank(taxRecordedPurpose)){
                // A blank purpose or status argument leaves that field unchanged on both rows. A
                // non-blank one is written to the main row and to its type-specific copy.
                dynamicObject.set(RecordedConstant.TAX_RECORDED_PURPOSE,taxRecordedPurpose);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_PURPOSE,taxRecordedPurpose);
            }

            // 批量更新入账状态
            if (StringUtils.isNotBlank(taxRecordedStatus)){
                dynamicObject.set(RecordedConstant.TAX_RECORDED_STATUS,taxRecordedStatus);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_STATUS,taxRecordedStatus);
            }

            // The time and period are written for update_time and update_time_purpose, and they may be set to null.
            if (RecordedConstant.UPDATE_TYPE_TIME.equals(updateType) || RecordedConstant.UPDATE_TYPE_TIME_PURPOSE.equals(updateType)){
                // 入账追溯期
                dynamicObject.set(RecordedConstant.TAX_RECORDED_TIME,taxRecordedTime);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_TIME,taxRecordedTime);

                // 引用期间
                dynamicObject.set(RecordedConstant.TAX_RECORDED_PERIOD,taxRecordedPeriod);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_PERIOD,taxRecordedPeriod);
            }

            // 保存发票
            addDynamicObjects.add(dynamicObject);
            // This step appends the type-specific row to the list kept for its invoice type,
            // creating the list on first use.
            if (invoiceDynamicObjectMap.containsKey(invoiceType)) {
                List<DynamicObject> invoiceDynamicObjects = invoiceDynamicObjectMap.get(invoiceType);
                invoiceDynamicObjects.add(invoiceDynamicObject);
            } else {
                List<DynamicObject> invoiceDynamicObjects = new ArrayList<DynamicObject>(1);
                invoiceDynamicObjects.add(invoiceDynamicObject);
                invoiceDynamicObjectMap.put(invoiceType, invoiceDynamicObjects);
            }
        }
        // All type-specific batches are saved before the main rows, with one save call per invoice
        // type.
        for (List<DynamicObject> dynamicObjectList : invoiceDynamicObjectMap.values()) {
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        }
        // The main rim_invoice rows are saved last, in one call. If every row was skipped, this
        // saves an empty array.
        SaveServiceHelper.save(addDynamicObjects.toArray(new DynamicObject[addDynamicObjects.size()]));
    }
    
}
