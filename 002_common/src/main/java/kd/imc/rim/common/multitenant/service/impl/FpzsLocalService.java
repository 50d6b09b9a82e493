/*
 * Implements the bill operations against the local database through the platform's query, load,
 * save and delete helpers, answering with result maps built by ResultContant. Most map-taking
 * methods first turn the parameter into a JSONObject with toJson, reject missing required keys
 * through paramNull, then read or write rim_expense, rim_expense_relation, rim_attach,
 * rim_attach_relation, rim_cover, rim_cover_relation, rim_invoice and rim_down_log. Bill–invoice
 * relation rows drive each invoice's expense_status: save and delete change relations first and
 * then recompute the status with updateExpenseStatus, which reads those relations, so the order
 * matters. Output-invoice downloads share rim_down_log across outInvoiceApply,
 * outInvoiceDownloadResult and stopInvoiceDownload, keyed by batchNo.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手单据服务（本地发票池）
 */
public class FpzsLocalService extends AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(FpzsLocalService.class);

    /**
     * Entity of bill–invoice relations; an invoice with at least one row here counts as linked to
     * a bill in updateExpenseStatus and cannot be removed by deleteInvoice.
     */
    private static final String RELATION = "rim_expense_relation";

    /**
     * 保存单据发票关系：serialNos（没有时取推送到单据的发票缓存）关联到单据，上游单据（botpBillList）对这些发票的关系转到本单据；
     * attachData 的附件关联到单据
     */
    @Override
    public Map<String, Object> save(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String billId = json.getString("billId");
        String entityId = json.getString("entityId");
        String resource = json.getString("resource");
        // billId is the only required key; entityId and resource may be null and are passed as
        // they are into the bill filter and the new rows.
        if (StringUtils.isEmpty(billId)) {
            return paramNull("billId");
        }
        // Only a missing serialNos (null) falls back to the cache of invoices pushed to the bill;
        // an explicit empty array skips the cache and ends with the bill having no invoice
        // relations.
        JSONArray serials = json.getJSONArray("serialNos");
        if (serials == null) {
            String cache = CacheHelper.get(FpzsMainService.getPushInvoiceKey(billId, entityId, resource));
            serials = StringUtils.isEmpty(cache) ? new JSONArray() : JSONArray.parseArray(cache);
        }
        List<String> serialList = serials.toJavaList(String.class);
        Set<String> exists = new LinkedHashSet<>();
        // Collects the serials actually stored in rim_invoice; the set drops duplicates so counts
        // compare distinct values.
        QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("serial_no", "in", serialList).toArray())
                .forEach(row -> exists.add(row.getString("serial_no")));
        // Compares distinct counts, e.g. input [A, A, B] with only A stored gives 1 < 2 and fails,
        // while [A, A] with A stored gives 1 < 1 false and passes; nothing has been written yet
        // when this check fails.
        if (exists.size() < new LinkedHashSet<>(serialList).size()) {
            // removeAll strips every found serial, all copies included, so the message lists only
            // the missing ones.
            serialList.removeAll(exists);
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("发票不存在：%s", "FpzsLocalService_0", "imc-rim-common"), serialList));
        }
        logger.info("保存单据发票关系{}:{}", billId, serialList);
        // The same filter selects the bill row and, below, all relation rows of the bill, so both
        // stay keyed by billId, entityId and resource.
        QFilter billFilter = AttachQueryService.getBillFilter(billId, entityId, resource);
        // Loads the bill row or starts a new one, so repeated saves keep updating a single
        // rim_expense row per bill key.
        DynamicObject bill = loadOrNew("rim_expense", billFilter);
        bill.set("expense_id", billId);
        bill.set("entityid", entityId);
        bill.set("resource", resource);
        // billNo and orgId overwrite only when given, so a later save without them keeps the
        // earlier values.
        setIfNotEmpty(bill, "expense_num", json.getString("billNo"));
        setIfNotEmpty(bill, "org", json.getLong("orgId"));
        // Gathers the upstream bill ids from botpBillList in order; an entry without billId adds
        // null.
        List<String> upBills = new ArrayList<>(2);
        JSONArray botp = json.getJSONArray("botpBillList");
        for (int i = 0; botp != null && i < botp.size(); i++) {
            upBills.add(botp.getJSONObject(i).getString("billId"));
        }
        // Only the first upstream bill is stored as the source, but relations from every listed
        // upstream bill to these invoices are deleted so the invoices move to this bill.
        if (!upBills.isEmpty()) {
            bill.set("source_bill_id", upBills.get(0));
            bill.set("source_entityid", botp.getJSONObject(0).getString("entityId"));
            DeleteServiceHelper.delete(RELATION, new QFilter[]{new QFilter("serial_no", "in", serialList),
                    new QFilter("expense_id", "in", upBills)});
        }
        // The bill is saved before its relations so expense_num read below reflects this call.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // changed holds the incoming serials plus those linked to the bill before this call;
        // billSerials must run before the next line deletes the relations, otherwise invoices
        // dropped from the bill would keep a stale status.
        Set<String> changed = new LinkedHashSet<>(serialList);
        changed.addAll(billSerials(json));
        // The bill's relations are replaced as a whole, not merged, so any serial not in this call
        // loses its link to the bill.
        DeleteServiceHelper.delete(RELATION, billFilter.toArray());
        List<DynamicObject> relations = new ArrayList<>(serialList.size());
        // Iterates distinct serials so a duplicated serial still gets only one relation row.
        for (String serialNo : new LinkedHashSet<>(serialList)) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("serial_no", serialNo);
            relation.set("expense_id", billId);
            // Taken from the saved bill, so the relation keeps an earlier billNo when this call
            // sends none.
            relation.set("expense_num", bill.getString("expense_num"));
            relation.set("entityid", entityId);
            relation.set("resource", resource);
            // Missing or empty status defaults to "1".
            relation.set("status", StringUtils.defaultIfEmpty(json.getString("status"), "1"));
            relation.set("create_time", new Date());
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // Runs after the new relation rows are saved because it checks RELATION to decide each
        // invoice's status.
        updateExpenseStatus(changed);
        JSONObject data = new JSONObject();
        // The serial list is returned as given, duplicates included.
        data.put("serialNos", serialList);
        data.put("attachIds", saveBillAttach(json.getJSONArray("attachData"), billId, entityId, resource));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Stores attachments that are not yet known and links each to the bill, returning one id per
     * input entry in input order; a null or empty array returns an empty list and writes nothing.
     */
    private List<Long> saveBillAttach(JSONArray attachData, String billId, String entityId, String resource) {
        List<Long> attachIds = new ArrayList<>(4);
        for (int i = 0; attachData != null && i < attachData.size(); i++) {
            JSONObject attachJson = attachData.getJSONObject(i);
            // Without attachNo a random number is used, so such an entry always creates a new
            // attachment.
            String attachNo = StringUtils.defaultIfEmpty(attachJson.getString("attachNo"), UUID.randomUUIDZero());
            DynamicObject attach = loadOrNew("rim_attach", new QFilter("attach_no", "=", attachNo));
            // A null primary key means loadOrNew built a new object; an attachment already stored
            // is left unchanged even when the entry carries other names or URLs.
            if (attach.getPkValue() == null) {
                attach.set("attach_no", attachNo);
                attach.set("attach_name", attachJson.getString("attachName"));
                attach.set("attach_url", attachJson.getString("attachUrl"));
                attach.set("snapshot_url", attachJson.getString("snapshotUrl"));
                attach.set("file_extension", attachJson.getString("fileExtension"));
                attach.set("attach_type", attachJson.getString("fileType"));
                attach.set("attach_category", attachJson.getLong("attachCategory"));
                attach.set("user", RequestContext.get().getCurrUserId());
                attach.set("create_time", new Date());
                SaveServiceHelper.save(new DynamicObject[]{attach});
            }
            Long attachId = attach.getLong("id");
            QFilter relationFilter = AttachQueryService.getBillFilter(billId, entityId, resource).and("attach_id", "=", attachId);
            // The link is added only when this bill is not yet linked to the attachment, so
            // repeated saves do not duplicate rows.
            if (!QueryServiceHelper.exists("rim_attach_relation", relationFilter.toArray())) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("attach_id", attachId);
                relation.set("expense_id", billId);
                relation.set("entityid", entityId);
                relation.set("resource", resource);
                SaveServiceHelper.save(new DynamicObject[]{relation});
            }
            attachIds.add(attachId);
        }
        return attachIds;
    }

    /**
     * 删除单据发票关系和单据附件关系
     */
    @Override
    public Map<String, Object> delete(Map<String, Object> param) {
        JSONObject json = toJson(param);
        if (StringUtils.isEmpty(json.getString("billId"))) {
            return paramNull("billId");
        }
        QFilter billFilter = AttachQueryService.getBillFilter(json.getString("billId"), json.getString("entityId"), json.getString("resource"));
        logger.info("删除单据发票关系{}", json.getString("billId"));
        // Serials are read before the relations are deleted; afterwards billSerials would find
        // none and no status would be recomputed.
        Set<String> serials = new LinkedHashSet<>(billSerials(json));
        DeleteServiceHelper.delete(RELATION, billFilter.toArray());
        // Attachment links of the bill go too; the attachments and invoices themselves are kept.
        DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
        // An invoice still linked to another bill keeps status 2; only those left with no link
        // drop to 1.
        updateExpenseStatus(serials);
        // Returns the serials that were linked to the bill, empty when it had none.
        return ResultContant.createSuccessJSONObject(serials);
    }

    /**
     * 删除单据与附件（attachIds，为空时全部）的关系
     */
    @Override
    public Map<String, Object> deleteAttach(Map<String, Object> param) {
        JSONObject json = toJson(param);
        if (StringUtils.isEmpty(json.getString("billId"))) {
            return paramNull("billId");
        }
        QFilter filter = AttachQueryService.getBillFilter(json.getString("billId"), json.getString("entityId"), json.getString("resource"));
        JSONArray attachIds = json.getJSONArray("attachIds");
        // Null or empty attachIds leaves the filter on the bill alone, so every attachment link of
        // the bill is deleted; attachment rows themselves stay.
        if (attachIds != null && !attachIds.isEmpty()) {
            filter.and("attach_id", "in", attachIds.toJavaList(Long.class));
        }
        // The data part is whatever DeleteServiceHelper.delete returns for the link rows.
        return ResultContant.createSuccessJSONObject(DeleteServiceHelper.delete("rim_attach_relation", filter.toArray()));
    }

    /**
     * 删除发票池的发票，已关联单据的不删除
     *
     * @return data.success 已删除，data.fail 已关联单据未删除
     */
    @Override
    public Map<String, Object> deleteInvoice(List<String> serialList) {
        // A null or empty list is rejected before any query.
        if (serialList == null || serialList.isEmpty()) {
            return paramNull("serialNos");
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // Serials are handled one by one, so one call can both delete and refuse; a serial listed
        // twice is deleted the first time and lands in fail the second, as rim_invoice no longer
        // has it.
        for (String serialNo : serialList) {
            QFilter[] filter = new QFilter("serial_no", "=", serialNo).toArray();
            DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "id,invoice_type", filter);
            // Unknown serials and serials still linked to any bill both go to fail without telling
            // the two apart.
            if (main == null || QueryServiceHelper.exists(RELATION, filter)) {
                fail.add(serialNo);
                continue;
            }
            // The detail entity comes from the invoice type; when the type maps to none, only the
            // shared rows below are removed.
            String entity = InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type"));
            if (entity != null) {
                DeleteServiceHelper.delete(entity, filter);
            }
            DeleteServiceHelper.delete("rim_invoice_file", filter);
            DeleteServiceHelper.delete("rim_attach_relation", filter);
            // The main row is deleted after the detail, file and attachment-link rows that share
            // its serial number.
            DeleteServiceHelper.delete("rim_invoice", filter);
            success.add(serialNo);
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 按流水号查询发票，带发票的附件（attach）
     */
    public Map<String, Object> query(List<String> serialList, String orgType) {
        // Same query with a null resource.
        return query(serialList, null, orgType);
    }

    @Override
    public Map<String, Object> query(List<String> param, String resource, String orgType) {
        // Invoices keep the order and shape InvoiceQueryService returns; each gets an attach list
        // found by its serialNo, or an empty list when it has none.
        JSONArray invoices = InvoiceQueryService.queryInvoiceJson(param);
        Map<String, List<Map<String, Object>>> attaches = FpzsMainService.queryAttachBySerialNos(param);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoice.put("attach", attaches.getOrDefault(invoice.getString("serialNo"), new ArrayList<>(0)));
        }
        return ResultContant.createSuccessJSONObject(invoices);
    }

    /**
     * 单据发票的合规性校验
     */
    @Override
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // Verifies only the invoices now linked to the bill; without billId the serial list, and
        // so the id list, is empty.
        List<Long> mainIds = new FpzsPluginLocalService().getMainIdBySerialNo(billSerials(json));
        return ResultContant.createSuccessJSONObject(VerifyUtil.verifyByMainIds(json, mainIds, null, false));
    }

    @Override
    public Map<String, Object> check(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // The fields are passed one by one with the whole json as the last argument, and the
        // collector's result is returned unchanged.
        return new InvoiceCollectService().checkInvoice(json.getString("invoiceCode"), json.getString("invoiceNo"),
                json.getLong("invoiceType"), json.getString("invoiceDate"), json.getBigDecimal("invoiceAmount"),
                json.getString("checkCode"), json);
    }

    /**
     * 查验并保存到发票池
     */
    @Override
    public Map<String, Object> checkNew(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // A missing businessParam is built from the top-level orgId; a given one is used as sent,
        // even if it has no orgId.
        if (json.getJSONObject("businessParam") == null) {
            JSONObject businessParam = new JSONObject();
            businessParam.put("orgId", json.get("orgId"));
            json.put("businessParam", businessParam);
        }
        return new InvoiceCollectService().checkAndSaveInvoice(json, Boolean.FALSE);
    }

    /**
     * 单据的凭证号
     */
    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // Both keys are required; nothing is written when either is empty.
        if (StringUtils.isEmpty(json.getString("billId")) || StringUtils.isEmpty(json.getString("voucherNo"))) {
            return paramNull("billId,voucherNo");
        }
        // Creates the bill row when the bill has no row yet, so a voucher can be saved before any
        // invoice is linked.
        DynamicObject bill = loadOrNew("rim_expense",
                AttachQueryService.getBillFilter(json.getString("billId"), json.getString("entityId"), json.getString("resource")));
        bill.set("expense_id", json.getString("billId"));
        // entityId and resource are written only when given, so they don't erase values set by
        // save.
        setIfNotEmpty(bill, "entityid", json.getString("entityId"));
        setIfNotEmpty(bill, "resource", json.getString("resource"));
        // voucher_no and voucher_id are always overwritten, so a call without voucherId clears the
        // stored id.
        bill.set("voucher_no", json.getString("voucherNo"));
        bill.set("voucher_id", json.getString("voucherId"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Answers with the bill's stored information after the save.
        return ResultContant.createSuccessJSONObject(new ExpenseRelationService().queryExpenseInfo(json.getString("billId"),
                json.getString("entityId"), json.getString("resource")));
    }

    /**
     * 单据的凭证封面：按封面号新增或更新封面，关联到单据
     */
    @Override
    public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
        JSONObject json = toJson(param);
        if (StringUtils.isEmpty(json.getString("billId")) || StringUtils.isEmpty(json.getString("coverNo"))) {
            return paramNull("billId,coverNo");
        }
        // Covers are found by coverNo alone, not by bill, so the same coverNo sent for another
        // bill updates this cover.
        DynamicObject cover = loadOrNew("rim_cover", new QFilter("cover_no", "=", json.getString("coverNo")));
        cover.set("cover_no", json.getString("coverNo"));
        // Type and URLs are overwritten even when absent, setting them to null.
        cover.set("cover_type", json.getString("coverType"));
        cover.set("cover_url", json.getString("coverUrl"));
        cover.set("snapshot_url", json.getString("snapshotUrl"));
        SaveServiceHelper.save(new DynamicObject[]{cover});
        // The link is keyed by cover id and bill id, so saving again updates its resource instead
        // of adding a row, while one cover can still link to several bills.
        DynamicObject relation = loadOrNew("rim_cover_relation", new QFilter("cover_id", "=", cover.getLong("id"))
                .and("expense_id", "=", json.getString("billId")));
        relation.set("cover_id", cover.getLong("id"));
        relation.set("expense_id", json.getString("billId"));
        relation.set("resource", json.getString("resource"));
        SaveServiceHelper.save(new DynamicObject[]{relation});
        // Answers with the cover's id.
        return ResultContant.createSuccessJSONObject(cover.getLong("id"));
    }

    /**
     * 单据的发票、封面和附件
     */
    @Override
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // Cover and attachment data of the bill come first; invoiceData then takes only the data
        // part of query, whose error code is not checked.
        JSONObject data = new ExpenseRelationService().queryCoverAndAttach(json.getString("billId"), json.getString("entityId"),
                json.getString("resource"), null);
        data.put("invoiceData", query(billSerials(json), json.getString("resource"), null).get("data"));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 单据（billId）的发票，或按 InvoiceQueryService.querySerialByCondition 的条件查询
     */
    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // With billId the bill's linked serials are used and other conditions are ignored; without
        // it the whole json is taken as search conditions.
        List<String> serials = StringUtils.isEmpty(json.getString("billId")) ? InvoiceQueryService.querySerialByCondition(json)
                : billSerials(json);
        return query(serials, json.getString("resource"), null);
    }

    @Override
    public Map<String, Object> queryAttach(Map<String, Object> param) {
        JSONObject json = toJson(param);
        // Wraps the attachment list of the bill in a success result.
        return ResultContant.createSuccessJSONObject(new AttachQueryService().queryFpzsAttach(json.getString("billId"),
                json.getString("entityId"), json.getString("resource"), true));
    }

    /**
     * 按封面号或单据查询封面
     */
    @Override
    public Map<String, Object> queryCover(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String billId = json.getString("billId");
        String coverNo = json.getString("coverNo");
        // coverNo is used to find the bill only when billId is missing; when both are given billId
        // wins and coverNo still goes to the final query.
        if (StringUtils.isEmpty(billId) && StringUtils.isNotEmpty(coverNo)) {
            DynamicObject cover = QueryServiceHelper.queryOne("rim_cover", "id", new QFilter("cover_no", "=", coverNo).toArray());
            DynamicObject relation = cover == null ? null
                    : QueryServiceHelper.queryOne("rim_cover_relation", "expense_id,resource", new QFilter("cover_id", "=", cover.getLong("id")).toArray());
            // A missing cover and a cover with no bill link both answer 'cover not found'.
            if (relation == null) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("封面不存在", "FpzsLocalService_4", "imc-rim-common"));
            }
            billId = relation.getString("expense_id");
            // json can be the caller's own map, since toJson reuses a JSONObject, so this resource
            // write is visible to the caller; any resource the caller sent is replaced.
            json.put("resource", relation.getString("resource"));
        }
        if (StringUtils.isEmpty(billId)) {
            return paramNull("billId,coverNo");
        }
        // entityId is passed as null, so the lookup uses bill id, resource and coverNo only, and
        // just the coverData part is returned.
        return ResultContant.createSuccessJSONObject(new ExpenseRelationService().queryCoverAndAttach(billId, null,
                json.getString("resource"), coverNo).get("coverData"));
    }

    /**
     * 删除单据的凭证号及封面关系
     */
    @Override
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        JSONObject json = toJson(param);
        if (StringUtils.isEmpty(json.getString("billId"))) {
            return paramNull("billId");
        }
        QFilter filter = AttachQueryService.getBillFilter(json.getString("billId"), json.getString("entityId"), json.getString("resource"));
        // The bill row is optional: without one, only the cover links are removed.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("rim_expense", null, filter.toArray());
        if (bill != null) {
            bill.set("voucher_no", null);
            bill.set("voucher_id", null);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        // Cover links are matched by bill id and, when given, resource; entityId plays no part,
        // unlike the bill filter above.
        QFilter coverFilter = new QFilter("expense_id", "=", json.getString("billId"));
        if (StringUtils.isNotEmpty(json.getString("resource"))) {
            coverFilter.and("resource", "=", json.getString("resource"));
        }
        return ResultContant.createSuccessJSONObject(DeleteServiceHelper.delete("rim_cover_relation", coverFilter.toArray()));
    }

    @Override
    public List<Map<String, String>> queryFile(List<String> serialList) {
        List<Map<String, String>> list = new ArrayList<>(8);
        // Limited to the current tenant's rows; a serial with no file row is absent from the list,
        // and one with several rows appears several times.
        QFilter filter = new QFilter("serial_no", "in", serialList).and("tenant_no", "=", TenantUtils.getTenantNo());
        String[] fields = {"serial_no", "snapshot_url", "image_url", "pdf_url", "ofd_url", "xml_url"};
        for (DynamicObject file : QueryServiceHelper.query("rim_invoice_file", String.join(",", fields), filter.toArray())) {
            Map<String, String> map = new HashMap<>(8);
            for (String field : fields) {
                // Keys are the camel-case form of each column name as
                // InvoiceConvertService.toCamel builds it; every value is read as a string.
                map.put(InvoiceConvertService.toCamel(field), file.getString(field));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 签收发票原件
     */
    @Override
    public Map<String, Object> signInvoice(List<String> serialNos) {
        return updateOriginalState(serialNos, "1");
    }

    @Override
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        return updateOriginalState(serialNos, "0");
    }

    private Map<String, Object> updateOriginalState(List<String> serialNos, String state) {
        if (serialNos == null || serialNos.isEmpty()) {
            return paramNull("serialNos");
        }
        // Serials not found in rim_invoice are skipped without error; the returned list holds only
        // the invoices updated, in load order.
        DynamicObject[] mains = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,original_state,original_time",
                new QFilter("serial_no", "in", serialNos).toArray());
        List<String> done = new ArrayList<>(mains.length);
        for (DynamicObject main : mains) {
            main.set("original_state", state);
            // Signing stamps the current time; unsigning clears it.
            main.set("original_time", "1".equals(state) ? new Date() : null);
            done.add(main.getString("serial_no"));
        }
        SaveServiceHelper.save(mains);
        return ResultContant.createSuccessJSONObject(done);
    }

    /**
     * 凭证回写：data 中每条为一张单据的凭证（billId、voucherNo…），没有 data 时参数本身为一条
     */
    @Override
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
        JSONObject json = toJson(param);
        JSONArray vouchers = json.getJSONArray("data");
        // Without a data array the whole parameter counts as a single voucher.
        if (vouchers == null) {
            vouchers = new JSONArray();
            vouchers.add(json);
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < vouchers.size(); i++) {
            // Each entry goes through saveVoucher; the first failure is returned at once, and
            // vouchers saved before it stay saved.
            Map<String, Object> saved = saveVoucher(vouchers.getJSONObject(i));
            if (!ResultContant.isSuccess((JSONObject) saved)) {
                return saved;
            }
            result.add(saved.get("data"));
        }
        return ResultContant.createSuccessJSONObject(result);
    }

    /**
     * 识别文件中的发票（查验并入库），并带出发票已关联的单据（expenseInfo）
     */
    @Override
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String fileDownUrl = json.getString("fileDownUrl");
        // Blank counts as missing here, so a URL or type of only spaces is rejected.
        if (StringUtils.isBlank(fileDownUrl) || StringUtils.isBlank(json.getString("fileType"))) {
            return paramNull("fileDownUrl,fileType");
        }
        JSONObject apiParam = new JSONObject();
        apiParam.put("fileUrl", fileDownUrl);
        // Without fileName the name is the MD5 hex of the URL plus the extension from
        // convertFileType, so the same URL always gives the same name.
        apiParam.put("fileName", StringUtils.defaultIfEmpty(json.getString("fileName"),
                MD5.md5Hex(fileDownUrl) + '.' + FileUtils.convertFileType(json.getString("fileType"))));
        apiParam.put("orgId", json.get("orgId"));
        apiParam.put("businessParam", json.getJSONObject("businessParam"));
        try {
            // A MsgException from recognition becomes an error result with its own code and
            // message; other exceptions are not caught here.
            JSONArray invoices = RecognitionCheckAPIService.getInstance().execute(apiParam);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                JSONArray expenseInfo = new JSONArray();
                // Each recognized invoice is joined with all its bill relations; one with none
                // gets an empty expenseInfo.
                QueryServiceHelper.query(RELATION, "expense_id,expense_num,entityid,resource,status",
                        new QFilter("serial_no", "=", invoice.getString("serialNo")).toArray())
                        .forEach(row -> expenseInfo.add(ExpenseRelationService.toExpenseJson(row)));
                invoice.put("expenseInfo", expenseInfo);
            }
            return ResultContant.createSuccessJSONObject(invoices);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * 修改发票：invoiceData 中的字段（驼峰名，代码号码和流水号除外）写入发票，记录修改前后信息
     */
    @Override
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String serialNo = json.getString("serialNo");
        JSONObject invoiceData = json.getJSONObject("invoiceData");
        if (StringUtils.isEmpty(serialNo) || invoiceData == null) {
            return paramNull("serialNo,invoiceData");
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", null, new QFilter("serial_no", "=", serialNo).toArray());
        if (main == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("发票不存在：%s", "FpzsLocalService_0", "imc-rim-common"), serialNo));
        }
        JSONObject before = new JSONObject();
        JSONObject after = new JSONObject();
        for (String key : invoiceData.keySet()) {
            // Turns camel-case keys into column names: invoiceDate becomes invoice_Date, then
            // invoice_date; totalTaxAmount becomes total_tax_amount.
            String field = key.replaceAll("([A-Z])", "_$1").toLowerCase();
            // Id, serial number, invoice code and invoice number are never changed, and their keys
            // are left out of before and after.
            if (!Arrays.asList("id", "serial_no", "invoice_code", "invoice_no").contains(field)) {
                before.put(key, main.get(field));
                Object value = invoiceData.get(key);
                // Columns ending in _date sent as strings are parsed with DateUtils.stringToDate;
                // every other value is set as sent.
                main.set(field, field.endsWith("_date") && value instanceof String ? DateUtils.stringToDate((String) value) : value);
                after.put(key, value);
            }
        }
        main.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{main});
        // After the main row is saved, the type-specific save service, when invoice_type has one,
        // gets the updated main object.
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(main.getString("invoice_type"));
        if (saveService != null) {
            saveService.setMainInvoiceInfo(main);
        }
        // The history gets the old and new values of the fields sent in this call.
        new FpzsInvoiceCollectService().insertModifyHisInfo(before, after, serialNo);
        // Answers with the invoice queried again after the save.
        return ResultContant.createSuccessJSONObject(InvoiceQueryService.queryInvoiceJson(Collections.singletonList(serialNo)));
    }

    /**
     * 销项发票下载申请：写入待申请（gov_status 6）的下载日志，由下载任务申请和下载
     */
    @Override
    public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
        JSONObject json = toJson(param);
        long orgId = BigDecimalUtil.transDecimal(json.get("orgId")).longValue();
        // An empty taxNo falls back to the tax number of the org.
        String taxNo = StringUtils.defaultIfEmpty(json.getString("taxNo"), TenantUtils.getTaxNoByOrgId(orgId));
        Date start = DateUtils.stringToDate(json.getString("startDate"));
        Date end = DateUtils.stringToDate(json.getString("endDate"));
        // A missing tax number or either date answers paramNull and no log row is written.
        if (StringUtils.isEmpty(taxNo) || start == null || end == null) {
            return paramNull("taxNo,startDate,endDate");
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        log.set("batch_no", batchNo);
        log.set("tax_no", taxNo);
        // An orgId of zero or below is stored as no org.
        log.set("org", orgId > 0 ? orgId : null);
        // inout is fixed to "2" and gov_status starts at "6"; stopInvoiceDownload only deletes
        // logs still in state "6".
        log.set("inout", "2");
        log.set("invoice_type", json.getString("invoiceType"));
        log.set("invoice_startdate", start);
        log.set("invoice_enddate", end);
        log.set("gov_status", "6");
        log.set("createtime", new Date());
        log.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        JSONObject data = new JSONObject();
        data.put("batchNo", batchNo);
        // The batchNo returned is the key for outInvoiceDownloadResult and stopInvoiceDownload.
        return ResultContant.createSuccessJSONObject(data);
    }

    @Override
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
        // A missing or unknown batchNo answers 'download batch not found'.
        DynamicObject log = queryDownLog(param);
        if (log == null) {
            return downLogNotFound();
        }
        JSONObject data = new JSONObject();
        data.put("batchNo", log.getString("batch_no"));
        data.put("govStatus", log.getString("gov_status"));
        data.put("totalNum", log.getInt("total_num"));
        data.put("successNum", log.getInt("success_num"));
        data.put("description", log.getString("description"));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 停止下载：删除尚未申请的下载日志
     */
    @Override
    public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
        DynamicObject log = queryDownLog(param);
        if (log == null) {
            return downLogNotFound();
        }
        // Only logs still in state "6" can be stopped; once the download task has moved a log on,
        // the request stays.
        if (!"6".equals(log.getString("gov_status"))) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载已申请，不能停止", "FpzsLocalService_2", "imc-rim-common"));
        }
        // Deleted by primary key so only this batch's row is removed.
        DeleteServiceHelper.delete("rim_down_log", new QFilter("id", "=", log.getPkValue()).toArray());
        return ResultContant.createSuccessJSONObject(log.getString("batch_no"));
    }

    private static DynamicObject queryDownLog(Map<String, Object> param) {
        // param may be null; batchNo is matched by its string form, so a numeric value also finds
        // the row.
        Object batchNo = param == null ? null : param.get("batchNo");
        return batchNo == null ? null : QueryServiceHelper.queryOne("rim_down_log",
                "id,batch_no,gov_status,total_num,success_num,description", new QFilter("batch_no", "=", batchNo.toString()).toArray());
    }

    private static Map<String, Object> downLogNotFound() {
        return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("下载批次不存在", "FpzsLocalService_1", "imc-rim-common"));
    }

    /**
     * Without billId returns an empty list instead of querying; otherwise the serials now linked
     * to the bill.
     */
    private static List<String> billSerials(JSONObject json) {
        return StringUtils.isEmpty(json.getString("billId")) ? new ArrayList<>(0)
                : InvoiceQueryService.querySerialByBill(json.getString("billId"), json.getString("entityId"), json.getString("resource"));
    }

    /**
     * 发票的报销状态：有单据关系为 2，没有为 1
     */
    private static void updateExpenseStatus(Collection<String> serials) {
        // Empty input returns before any query.
        if (serials.isEmpty()) {
            return;
        }
        DynamicObject[] mains = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,expense_status",
                new QFilter("serial_no", "in", serials).toArray());
        for (DynamicObject main : mains) {
            // One exists query per invoice; a link to any bill counts, not only to the bill being
            // changed.
            boolean related = QueryServiceHelper.exists(RELATION, new QFilter("serial_no", "=", main.getString("serial_no")).toArray());
            main.set("expense_status", related ? "2" : "1");
        }
        SaveServiceHelper.save(mains);
    }

    /**
     * Returns the stored object matching the filter, or a new unsaved one; callers tell them apart
     * by a null primary key, as saveBillAttach does.
     */
    private static DynamicObject loadOrNew(String entity, QFilter filter) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, null, filter.toArray());
        return obj == null ? BusinessDataServiceHelper.newDynamicObject(entity) : obj;
    }

    private static void setIfNotEmpty(DynamicObject obj, String field, Object value) {
        // Skips null and the empty string; other values, 0 included, are written.
        if (value != null && !"".equals(value)) {
            obj.set(field, value);
        }
    }

    private static JSONObject toJson(Map<String, Object> param) {
        // A JSONObject is returned as it is, so changes to it reach the caller; any other map is
        // wrapped by new JSONObject, and null becomes an empty one.
        return param instanceof JSONObject ? (JSONObject) param : new JSONObject(param == null ? new HashMap<>(0) : param);
    }

    /**
     * Answers PARAM_NULL with the required key names in the message, e.g.
     * paramNull("billId,voucherNo") names both keys.
     */
    private static Map<String, Object> paramNull(String fields) {
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                String.format(ResManager.loadKDString("参数为空：%s", "FpzsLocalService_3", "imc-rim-common"), fields));
    }
}
