/*
 * Local version of the plugin-side invoice pool service. It saves pushed invoice JSON through a
 * save service chosen by invoice type. It stores uploaded or recognized files as rim_attach
 * records and can link each one to an invoice serial number through rim_attach_relation. It also
 * reads org parameters, attachments and invoice ids back. Every attachment-saving method builds
 * its record with newAttach, so the attach_type mapping and the user defaults live in that one
 * place. Serial numbers are the join key: getBillInvoiceIdAndAttachId resolves them and
 * getMainIdBySerialNo maps them to rim_invoice ids. The verify and query overrides only delegate.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 识别插件调用的发票池服务（本地）
 */
public class FpzsPluginLocalService extends AbstractFpzsPluginService {

    /**
     * 保存微信卡包推送的发票，fids 为对应发票的版式文件地址
     */
    @Override
    public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        // The list capacity follows the input size. A null invoiceData gives an empty list, and
        // the loop condition rechecks null, so nothing runs.
        List<Long> ids = new ArrayList<>(invoiceData == null ? 0 : invoiceData.size());
        for (int i = 0; invoiceData != null && i < invoiceData.size(); i++) {
            JSONObject invoice = invoiceData.getJSONObject(i);
            // putAll replaces existing keys, so businessParam values overwrite invoice fields that
            // have the same name, in every invoice.
            if (businessParam != null) {
                invoice.putAll(businessParam);
            }
            // fids is matched by index, and the file address is used only when the invoice has no
            // pdfUrl. For example, with 3 invoices and 2 fids, the third invoice gets no address
            // from fids.
            if (fids != null && i < fids.size() && StringUtils.isEmpty(invoice.getString("pdfUrl"))) {
                invoice.put("pdfUrl", fids.getString(i));
            }
            // The save service is picked from the invoiceType string. An unsupported type throws
            // and ends the loop, so the ids collected so far are not returned.
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (saveService == null) {
                throw new KDException(String.format(ResManager.loadKDString("发票类型不支持保存：%s", "FpzsPluginLocalService_0",
                        "imc-rim-common"), invoice.getString("invoiceType")));
            }
            // Ids are the mainId values from each save result, in input order.
            ids.add(saveService.save(invoice).getLong("mainId"));
        }
        return ids;
    }

    /**
     * 保存识别为附件的文件
     */
    @Override
    public List<Long> saveAwsAttach(JSONArray attachArray, Long rimUser) {
        List<Long> ids = new ArrayList<>(8);
        for (int i = 0; attachArray != null && i < attachArray.size(); i++) {
            JSONObject json = attachArray.getJSONObject(i);
            // attachUrl wins, and fileUrl is used only when attachUrl is empty. The name on the
            // next line falls back from attachName to fileName in the same way.
            String url = StringUtils.defaultIfEmpty(json.getString("attachUrl"), json.getString("fileUrl"));
            DynamicObject attach = newAttach(StringUtils.defaultIfEmpty(json.getString("attachName"), json.getString("fileName")), url, rimUser);
            // These three fields are copied as given and stay null when the key is absent.
            attach.set("snapshot_url", json.getString("snapshotUrl"));
            attach.set("attach_category", json.getLong("attachCategory"));
            attach.set("remark", json.getString("remark"));
            // Each attachment is saved on its own, and its id is read only after the save.
            SaveServiceHelper.save(new DynamicObject[]{attach});
            ids.add(attach.getLong("id"));
        }
        return ids;
    }

    /**
     * 组织的发票助手参数（rim_sys_param）
     */
    @Override
    public JSONObject getFpzsConfig(Long orgId) {
        JSONObject config = new JSONObject();
        // Each row for the org becomes one key/value pair, and a repeated param_key keeps the last
        // value read. An org with no rows gives an empty object.
        QueryServiceHelper.query("rim_sys_param", "param_key,param_value", new QFilter("org", "=", orgId).toArray())
                .forEach(row -> config.put(row.getString("param_key"), row.getString("param_value")));
        return config;
    }

    /**
     * 附件及其关联的发票（invoiceSerialNos 中已有的发票不再列出）
     */
    @Override
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos) {
        JSONArray array = new JSONArray();
        for (DynamicObject attach : BusinessDataServiceHelper.load("rim_attach", null, new QFilter("id", "in", attachIds).toArray())) {
            JSONObject json = AttachQueryService.toAttachJson(attach);
            List<String> serials = new ArrayList<>(2);
            // One relation query runs per loaded attachment.
            QueryServiceHelper.query("rim_attach_relation", "serial_no", new QFilter("attach_id", "=", attach.getLong("id")).toArray())
                    .forEach(row -> {
                        String serialNo = row.getString("serial_no");
                        // Empty serial numbers and those the caller already holds are dropped. For
                        // example, relations A and B with invoiceSerialNos {A} give [B].
                        if (StringUtils.isNotEmpty(serialNo) && !invoiceSerialNos.contains(serialNo)) {
                            serials.add(serialNo);
                        }
                    });
            // The key is always present, and it can hold an empty list.
            json.put("invoiceSerialNos", serials);
            array.add(json);
        }
        return array;
    }

    /**
     * Loads one rim_attach by id and turns all its fields into JSON. A missing record gives an
     * empty object, not null.
     */
    @Override
    public JSONObject loadAttachById(Long attachId) {
        DynamicObject attach = BusinessDataServiceHelper.loadSingle(attachId, "rim_attach");
        return attach == null ? new JSONObject() : new JSONObject(DynamicObjectUtil.dynamicObjectToMap(attach));
    }

    /**
     * Delegates to VerifyUtil with a fixed true flag, and both id lists pass through unchanged.
     */
    @Override
    public JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds, List<Long> uncheckInvoiceIds) {
        return VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
    }

    /**
     * Delegates to FpzsMainService, keyed by the given serial numbers.
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialNos) {
        return FpzsMainService.queryAttachBySerialNos(serialNos);
    }

    @Override
    public JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson) {
        // The result is whatever VerifyService leaves in dataJson, and the caller gets back the
        // same object it passed in.
        VerifyService.verifySequenceNo(customParam, dataJson);
        return dataJson;
    }

    /**
     * 上传的附件（临时文件先存到附件目录）保存为附件，serialNo 不为空时关联到该发票
     */
    @Override
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Without customParam, rimUser is 0, and newAttach then uses the current user. Otherwise
        // rim_user is converted through BigDecimalUtil.
        long rimUser = customParam == null ? 0L : BigDecimalUtil.transDecimal(customParam.get("rim_user")).longValue();
        JSONArray result = new JSONArray();
        for (int i = 0; uploadUrls != null && i < uploadUrls.size(); i++) {
            JSONObject urlObj = uploadUrls.getJSONObject(i);
            String url = urlObj.getString("url");
            String originalName = urlObj.getString("name");
            // The name needs a dot after at least one character: "a.pdf" passes, while ".pdf"
            // (index 0) and "pdf" (-1) throw. Files earlier in the array have already been saved
            // by the time this throws.
            if (StringUtils.isEmpty(originalName) || originalName.lastIndexOf('.') < 1) {
                throw new KDException(ResManager.loadKDString("请注意，文件名称不能为空", "FpzsPluginLocalService_2", "imc-rim-common"));
            }
            // Addresses starting with http are read from the temp file cache and copied into the
            // attach directory. Any other address is stored as given.
            if (url.startsWith("http")) {
                try (InputStream in = tempFileCache.getInputStream(url)) {
                    // The stored name is the MD5 hex of the temp address plus the extension of the
                    // original name, so the same temp address always maps to the same path.
                    url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + MD5.md5Hex(url) + '.'
                            + FileUtils.getFileType(originalName), originalName, in);
                } catch (IOException | RuntimeException e) {
                    // Read or upload failures become a null address, so the check below reports
                    // them with the file name instead of passing on the exception.
                    url = null;
                }
                if (StringUtils.isEmpty(url)) {
                    throw new KDException(String.format(ResManager.loadKDString("%1$s文件上传失败，请重试", "FpzsPluginLocalService_5",
                            "imc-rim-common"), originalName));
                }
            }
            DynamicObject attach = newAttach(originalName, url, rimUser);
            SaveServiceHelper.save(new DynamicObject[]{attach});
            // A relation row is written only when serialNo is given, one per attachment.
            if (StringUtils.isNotEmpty(serialNo)) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("attach_id", attach.getLong("id"));
                relation.set("serial_no", serialNo);
                SaveServiceHelper.save(new DynamicObject[]{relation});
            }
            // The result holds the JSON of each saved attachment, in upload order.
            result.add(AttachQueryService.toAttachJson(attach));
        }
        return result;
    }

    /**
     * Builds an unsaved rim_attach; callers must save it. The extension comes from the name, or
     * from the url when the name is empty. attach_type is "1" for pdf, "2" for what
     * FileUtils.isImage accepts, "4" for ofd and "9" otherwise, so "a.ofd" gives "4". user is
     * always the current user, while rim_user falls back to the current user when it is null or
     * not positive.
     */
    private static DynamicObject newAttach(String name, String url, Long rimUser) {
        String fileType = FileUtils.getFileType(StringUtils.defaultIfEmpty(name, url));
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("attach_no", UUID.randomUUIDZero());
        attach.set("attach_name", name);
        attach.set("attach_url", url);
        attach.set("file_extension", fileType);
        attach.set("attach_type", "pdf".equals(fileType) ? "1" : FileUtils.isImage(fileType) ? "2" : "ofd".equals(fileType) ? "4" : "9");
        attach.set("user", RequestContext.get().getCurrUserId());
        attach.set("rim_user", rimUser != null && rimUser > 0 ? rimUser : RequestContext.get().getCurrUserId());
        attach.set("create_time", new Date());
        return attach;
    }

    /**
     * 单据的发票id（推送到单据的发票缓存，没有时取单据发票关系）和附件id
     */
    @Override
    public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
        JSONObject result = new JSONObject();
        String billId = (String) param.get("billId");
        // Without a billId, the result is empty and has neither the invoiceIds key nor the
        // attachIds key.
        if (StringUtils.isEmpty(billId)) {
            return result;
        }
        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");
        // The push cache is keyed by bill, entity and resource. A non-empty cached JSON array of
        // serial numbers takes precedence over the bill relation query.
        String cache = CacheHelper.get(FpzsMainService.getPushInvoiceKey(billId, entityId, resource));
        List<String> serialNos = StringUtils.isNotEmpty(cache) ? JSONArray.parseArray(cache, String.class)
                : InvoiceQueryService.querySerialByBill(billId, entityId, resource);
        result.put("invoiceIds", getMainIdBySerialNo(serialNos));
        // Attachment ids are collected from the attachId field of each queried attachment, in
        // array order.
        JSONArray attachArray = new AttachQueryService().queryFpzsAttach(billId, entityId, resource, true);
        List<Long> attachIds = new ArrayList<>(attachArray.size());
        for (int i = 0; i < attachArray.size(); i++) {
            attachIds.add(attachArray.getJSONObject(i).getLong("attachId"));
        }
        result.put("attachIds", attachIds);
        return result;
    }

    @Override
    public List<Long> getMainIdBySerialNo(List<String> serialNos) {
        List<Long> ids = new ArrayList<>(8);
        // A null or empty list skips the query. Serial numbers with no matching invoice simply add
        // nothing, so the result can be shorter than the input.
        if (serialNos != null && !serialNos.isEmpty()) {
            QueryServiceHelper.query("rim_invoice", "id", new QFilter("serial_no", "in", serialNos).toArray())
                    .forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }
}
