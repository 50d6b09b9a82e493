/*
 * Shared steps after uploaded files are recognized: read a file's bytes over HTTP or from the
 * attachment file service, build the file-address JSON stored with each invoice, then check and
 * save the recognized invoices one at a time. getFileUrls builds the fileUrls argument that
 * checkAndSave takes. checkAndSave merges those addresses into the business parameters and sends
 * each invoice through SimplyCheckService. For each saved invoice it queues a snapshot/PDF job for
 * the layout file. For sales-list invoices it also links the uploader's unlinked list attachments
 * to the invoice.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * 上传文件识别后的公共处理：读取文件、逐张查验入库、销货清单附件关联
 */
public class RecognitionCheckHelper {

    private static final Log logger = LogFactory.getLog(RecognitionCheckHelper.class);

    /**
     * 文件内容：http地址下载，否则从文件服务读取
     */
    public static byte[] getFileContent(String url) throws IOException {
        // The prefix test also matches https addresses; anything else is treated as a file-service
        // path, and a null url throws NullPointerException here.
        if (url.startsWith("http")) {
            // Try-with-resources closes the HTTP response after the body is read or after the
            // status check throws.
            try (CloseableHttpResponse response = HttpUtil.getConnection(null, false).execute(HttpUtil.getHttpGet(url))) {
                // Any status other than 200, including redirects, becomes an IOException that
                // carries the status code.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("download fail " + response.getStatusLine().getStatusCode());
                }
                // getContentFromResonse returns a pair, and only its right side, the body bytes,
                // is returned.
                return FileUtils.getContentFromResonse(url, response).getRight();
            }
        }
        // The file-service stream is wrapped by the attachment decoding stream before its bytes
        // are read, and try-with-resources closes the wrapper.
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            return FileUtils.getByte(in);
        }
    }

    /**
     * 随发票保存的文件地址（http地址先转存到文件服务）：pdfUrl、ofdUrl、xmlUrl 或 imageUrl、snapshotUrl
     */
    public static JSONObject getFileUrls(String url, String fileName) {
        String localUrl = url;
        if (url.startsWith("http")) {
            // A remote file is first copied into the file service so the stored address is local;
            // the new address is read from file_url of the upload result.
            localUrl = FileUtils.downLoadAndUploadWithFileType(url, null).getString("file_url");
        }
        // The type comes from the file name, not the URL, and is lower-cased, so a.PDF gives pdf
        // and the key pdfUrl.
        String fileType = FileUtils.getFileType(fileName).toLowerCase();
        JSONObject fileUrls = new JSONObject();
        // Images fill both the image and snapshot slots with the same address; a type that is
        // neither an image nor pdf, ofd or xml gets no address key, only fileName.
        if (FileUtils.isImage(fileType)) {
            fileUrls.put("imageUrl", localUrl);
            fileUrls.put("snapshotUrl", localUrl);
        } else if ("pdf".equals(fileType) || "ofd".equals(fileType) || "xml".equals(fileType)) {
            fileUrls.put(fileType + "Url", localUrl);
        }
        fileUrls.put("fileName", fileName);
        return fileUrls;
    }

    /**
     * 识别出的发票逐张查验并入库
     *
     * @param fileUrls 随发票保存的文件地址
     * @return data 为入库的发票，failData 为查验失败的发票；没有发票入库时 errcode 为第一张失败的错误码
     */
    public JSONObject checkAndSave(List<Object> invoices, Long orgId, JSONObject businessParam, JSONObject fileUrls) {
        JSONArray data = new JSONArray();
        JSONArray failData = new JSONArray();
        // The caller's parameters are copied so that removing noDealFlag leaves businessParam
        // untouched; fileUrls is merged last, so its keys win over same-named business keys.
        JSONObject busiParams = new JSONObject();
        if (businessParam != null) {
            busiParams.putAll(businessParam);
            busiParams.remove("noDealFlag");
        }
        busiParams.putAll(fileUrls);
        for (Object entity : invoices) {
            // Each element, whatever its class, is converted to JSON so that its fields can be
            // read by name.
            JSONObject invoice = (JSONObject) JSONObject.toJSON(entity);
            Long invoiceType = invoice.getLong("invoiceType");
            BigDecimal totalAmount = invoice.getBigDecimal("totalAmount");
            // For types flagged by needReplaceAmountType the check amount is the total including
            // tax, otherwise the pre-tax invoiceAmount; totalAmount is passed separately in both
            // cases.
            BigDecimal amount = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType) ? totalAmount
                    : invoice.getBigDecimal("invoiceAmount");
            CheckParam checkParam = new CheckParam(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"), invoiceType,
                    CommonUtils.getJsonValue(invoice, Date.class, "invoiceDate"), amount, invoice.getString("checkCode"), totalAmount);
            // The tax number is looked up again from orgId for every invoice.
            CheckResult checkResult = SimplyCheckService.checkInvoiceAndSave(checkParam, orgId, TenantUtils.getTaxNoByOrgId(orgId), busiParams);
            // A failed check does not stop the loop: the input invoice is tagged with errcode and
            // description and collected in failData.
            if (!ErrorType.SUCCESS.getCode().equals(checkResult.getErrcode())) {
                invoice.put("errcode", checkResult.getErrcode());
                invoice.put("description", checkResult.getDescription());
                failData.add(invoice);
                continue;
            }
            // On success data is the saved invoice as a JSONObject, and its serialNo and
            // invoiceType drive the file job below.
            JSONObject checked = (JSONObject) checkResult.getData();
            addFileHandle(checked, fileUrls);
            if ("1".equals(checked.getString("isSaleListInvoice"))) {
                dealInvoiceAttachRelation(checked);
            }
            data.add(checked);
        }
        // An error code is returned only when nothing was saved and at least one invoice failed,
        // taken from the first failure; e.g. 2 saved and 1 failed still gives success, and an
        // empty invoice list gives success with two empty arrays.
        JSONObject result = data.isEmpty() && !failData.isEmpty()
                ? ResultContant.createJSONObject(failData.getJSONObject(0).getString("errcode"),
                        failData.getJSONObject(0).getString("description"))
                : ResultContant.createSuccessJSONObject();
        result.put("data", data);
        result.put("failData", failData);
        return result;
    }

    /**
     * 版式文件入队生成快照和pdf
     */
    private void addFileHandle(JSONObject invoice, JSONObject fileUrls) {
        // OFD takes priority over PDF; when neither is set, as for image uploads, no job is
        // queued.
        String fileUrl = StringUtils.defaultIfEmpty(fileUrls.getString("ofdUrl"), fileUrls.getString("pdfUrl"));
        if (StringUtils.isNotEmpty(fileUrl)) {
            JSONObject file = new JSONObject();
            file.put("invoiceType", invoice.getString("invoiceType"));
            // fileType is "4" whenever fileUrls has an ofdUrl key, else "1".
            file.put("fileType", fileUrls.containsKey("ofdUrl") ? "4" : "1");
            file.put("fileUrl", fileUrl);
            // The job is keyed by the invoice serial number.
            FileHandleService.newInstance(FileHandleService.DOWN_TYPE_IMG2).insert(invoice.getString("serialNo"), file);
        }
    }

    /**
     * 销货清单发票：关联同一收票人上传、尚未关联发票的清单附件
     */
    public void dealInvoiceAttachRelation(JSONObject invoice) {
        String serialNo = invoice.getString("serialNo");
        // The attachment owner is the invoice's rim_user; a non-positive value falls back to the
        // current user.
        long rimUser = BigDecimalUtil.transDecimal(invoice.get("rim_user")).longValue();
        QFilter filter = new QFilter("rim_user", "=", rimUser > 0 ? rimUser : RequestContext.get().getCurrUserId());
        // Every attachment of that user is loaded, not only those from this upload.
        for (DynamicObject attach : BusinessDataServiceHelper.load("rim_attach", "id,attach_name,attach_category", filter.toArray())) {
            String name = StringUtils.defaultString(attach.getString("attach_name"));
            // An attachment counts as a sales list when its category is already the list category
            // or its name contains any of the three localized keywords for list, see details or
            // detail.
            boolean saleList = AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attach.getLong("attach_category"))
                    || StringUtils.containsAny(name, ResManager.loadKDString("清单", "RecognitionCheckHelper_100", "imc-rim-common"),
                    ResManager.loadKDString("详见", "RecognitionCheckHelper_101", "imc-rim-common"),
                    ResManager.loadKDString("明细", "RecognitionCheckHelper_102", "imc-rim-common"));
            // This method links an attachment only while no relation row with a serial number
            // exists for it.
            QFilter related = new QFilter("attach_id", "=", attach.getPkValue()).and(new QFilter("serial_no", "is not null", null));
            if (!saleList || QueryServiceHelper.exists("rim_attach_relation", new QFilter[]{related})) {
                continue;
            }
            // Every remaining match is linked to this one invoice, and its category is set to the
            // list category, so attachments matched by name are reclassified.
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            relation.set("attach_id", attach.getPkValue());
            relation.set("serial_no", serialNo);
            relation.set("create_time", new Date());
            attach.set("attach_category", AttachConstant.ATTACH_LIST_CATEGORY_ID);
            // The relation and the attachment are saved in two separate calls.
            SaveServiceHelper.save(new DynamicObject[]{relation});
            SaveServiceHelper.save(new DynamicObject[]{attach});
            logger.info("销货清单附件关联发票：{}-{}", attach.getPkValue(), serialNo);
        }
    }
}
