/*
 * Queues and runs tasks that turn an invoice's PDF or OFD file into a snapshot JPG, then record
 * the file addresses. insert writes a pending row into rim_invoice_file_aws under DOWN_TYPE_IMG2.
 * doBusiness later reads that row and fetches the file: over http, from the file service, or
 * through the ISMC download endpoint after a login. It then renders the image and saves the
 * addresses on the rim_invoice_file record for the current tenant and serial number. For invoice
 * types 26 and 27 it also stores XML and PDF addresses, and in one transaction may set the
 * rim_invoice original_state to "1". success queues a DOWN_TYPE_GEN task when no file record
 * exists yet.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class FileHandleDownAndCreateImgService extends FileHandleService {

    private final static Log logger = LogFactory.getLog(FileHandleDownAndCreateImgService.class);

    @Override
    public void insert(String id, JSONObject object) {
        // Any earlier task with this id and DOWN_TYPE_IMG2 is deleted first, so a repeated insert
        // replaces the row instead of adding a second one; rows with other down types for the same
        // id are kept.
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter downTypeFilter = new QFilter("down_type", "=", DOWN_TYPE_IMG2);
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[] { idFilter, downTypeFilter });

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        // id and serial_no both get the given id, and doBusiness later uses serial_no to find
        // rim_invoice_file and rim_invoice rows.
        obj.set("id", id);
        obj.set("serial_no", id);
        obj.set("deal_times", 0);
        obj.set("update_time", new Date());
        obj.set("status", "0");
        obj.set("create_time", new Date());
        String invoiceType = object.getString("invoiceType");
        String fileType = object.getString("fileType");
        obj.set("attachment_name", invoiceType);
        obj.set("download_url", object.getString("fileUrl"));
        // sim_down_file is compared with the String "1", so an Integer 1 in the JSON does not
        // match and the extra addresses are skipped.
        if (("26".equals(invoiceType) || "27".equals(invoiceType)) && "1".equals(object.get("sim_down_file"))) {
            // For these types the snapshot_url column carries the XML address, which doBusiness
            // reads back as xmlUrl.
            obj.set("snapshot_url", object.getString("snapshot_url"));
            // The ofd_url column is filled only for fileType "4" with a non-blank value;
            // doBusiness reads it back as the electronic PDF address.
            if ("4".equals(fileType) && StringUtils.isNotBlank(object.getString("ofd_url"))) {
                obj.set("ofd_url", object.getString("ofd_url"));
            }
        }
        obj.set("file_type", fileType);
        obj.set("down_type", DOWN_TYPE_IMG2);
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /**
     * Returns false when the http download fails, no snapshot image is produced, or an Exception
     * is thrown. It returns true after saving, and also when a non-http file cannot be found even
     * through ISMC.
     */
    @Override
    public boolean doBusiness(DynamicObject object) {
        String download_url = object.getString("download_url");
        // 附件名称字段存放发票类型
        String invoiceTypeAws = object.getString("attachment_name");

        // 数电发票标识及其 xml、pdf 地址
        String xmlUrl = null;
        String pdfUrlElec = null;
        boolean electricFlag = false;
        boolean hasPdfElecFlag = false;
        // Only types 26 and 27 take the electricFlag path; the two addresses come from the columns
        // that insert filled for them.
        if ("26".equals(invoiceTypeAws) || "27".equals(invoiceTypeAws)) {
            electricFlag = true;
            xmlUrl = object.getString("snapshot_url");
            pdfUrlElec = object.getString("ofd_url");
        }

        String serialNo = object.getString("serial_no");
        try {
            // fileType stays null on the non-http branch and is later guessed from the path.
            String filePath = download_url, fileType = null;
            byte[] fileContent = null;
            // 如果文件是http 先下载放置到环境的文件服务里
            if (StringUtils.isNotEmpty(download_url) && download_url.startsWith("http")) {
                boolean proxy = download_url.indexOf("piaozone") > 0;
                // The file is downloaded and re-uploaded to the file service; the returned JSON
                // gives the new file_url and, when known, file_type.
                JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(download_url, null);
                // 优先使用下载返回的文件类型
                fileType = StringUtils.isEmpty(fileInfo.getString("file_type")) ? object.getString("file_type") : fileInfo.getString("file_type");
                filePath = fileInfo.getString("file_url");
                // An empty file_url means the download or upload failed, and the task reports
                // false.
                if (StringUtils.isEmpty(filePath)) {
                    logger.info("销项发票文件下载文件失败{}-{}", serialNo, filePath);
                    return false;
                }
                fileContent = getContent(filePath);
            } else {
                filePath = download_url; // 本地文件服务路径，取不到时从ismc下载
                fileContent = getContent(filePath);
                // A short "not exist." reply from the file service counts as missing, so content
                // is cleared to force the ISMC fallback below.
                if (!exists(fileContent)) {
                    fileContent = null;
                }
                if (fileContent == null) {
                    String downPath = downIsmcFile(filePath);
                    // Unlike the http failure above, this case returns true.
                    if (downPath == null) {
                        logger.info("销项发票文件获取文件内容失败{}-{}", serialNo, filePath);
                        return true;
                    } else {
                        // 文件下载认证成功
                        filePath = downPath;
                        fileContent = getContent(filePath);
                    }
                }
            }

            if (electricFlag) {
                // 数电发票同时转存xml及pdf文件
                xmlUrl = getDownloadUrlElec(xmlUrl, serialNo);
                pdfUrlElec = getDownloadUrlElec(pdfUrlElec, serialNo);
            }

            String imageUrl = null, pdfUrl = null, originalType = null;
            logger.info("FileHandleDownAndCreateImgService filePath: {},{}", filePath, fileType);
            if (StringUtils.isNotEmpty(filePath)) {
                // When the download gave no type, or on the non-http branch, the type is guessed
                // from the path's extension.
                if (StringUtils.isEmpty(fileType)) {
                    fileType = FileUtils.getFileType(filePath);
                }
                logger.info("fileType: {}", fileType);
                // 获取相对路径
                String path = FileUploadUtils.getSnapshotPathByUploadUrl(download_url);
                logger.info("path: {}", path);
                try {
                    // Only pdf and ofd produce an image; any other type leaves imageUrl null and
                    // the method returns false below.
                    if ("pdf".equalsIgnoreCase(fileType)) {
                        // originalType "1" marks a PDF original and "4" an OFD original; "4" later
                        // selects the OFD layout of address fields.
                        originalType = "1";
                        imageUrl = FileConvertUtils.pdf2imageAndUpload(fileContent, serialNo + ".jpg", path + ".jpg");
                    } else if ("ofd".equalsIgnoreCase(fileType)) {
                        originalType = "4";
                        imageUrl = FileConvertUtils.ofd2image(fileContent, 0, serialNo + ".jpg", path + ".jpg");
                        // A PDF is made only when the image succeeded. For types 26/27 a supplied
                        // electronic PDF address wins over conversion and sets hasPdfElecFlag.
                        if (StringUtils.isNotEmpty(imageUrl)) {
                            if (electricFlag) {
                                if (StringUtils.isNotBlank(pdfUrlElec)) {
                                    pdfUrl = pdfUrlElec;
                                    hasPdfElecFlag = true;
                                } else {
                                    pdfUrl = FileConvertUtils.ofd2pdf(fileContent, serialNo + ".pdf", path + ".pdf");
                                }
                            } else {
                                pdfUrl = FileConvertUtils.ofd2pdf(fileContent, serialNo + ".pdf", path + ".pdf");
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any conversion Throwable is only logged, so the method falls through to the
                    // empty-image check and returns false.
                    logger.info("FileHandleDownAndCreateImgService Throwable: {}", t);
                }
            }
            if (StringUtils.isEmpty(imageUrl)) {
                logger.info("销项发票文件生成快照失败{}-{}", serialNo, filePath);
                return false;
            }

            // 更新数据
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            // 先查询是否存在
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id,original_state,snapshot_url", new QFilter[] { tenantFilter, serialFilter });
            boolean genFlag = false;
            if (fileIdDynamicObject == null) {
                fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                fileIdDynamicObject.set("tenant_no", tenantNo);
                fileIdDynamicObject.set("serial_no", serialNo);
                fileIdDynamicObject.set("create_time", new Date());
                fileIdDynamicObject.set("update_time", new Date());
            } else {
                fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
                fileIdDynamicObject.set("update_time", new Date());
                // 原生文件状态为2时覆盖已有地址
                genFlag = "2".equals(fileIdDynamicObject.getString("original_state"));
            }

            // 发票主信息数据
            DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", "id, invoice_type", new QFilter[] { tenantFilter, serialFilter });
            String originalStateElectric = "0";
            Long invoiceType = 0L;
            if (mainObject != null) {
                invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.getLong("invoice_type"));
                mainObject = BusinessDataServiceHelper.loadSingle(mainObject.get("id"), "rim_invoice");
                originalStateElectric = mainObject.getString("original_state");
            }

            // 数电发票仅在原生文件状态为0时写入个人文件地址
            fileIdDynamicObject.set("original_type", originalType);
            // For types 26/27 the image fields are filled only while the main invoice state is
            // "0", and only when blank unless genFlag; other types always overwrite them.
            if (electricFlag) {
                if ("0".equals(originalStateElectric)) {
                    setElecPersonFile(imageUrl, fileIdDynamicObject, "snapshot_url", genFlag);
                    setElecPersonFile(imageUrl, fileIdDynamicObject, "image_url", genFlag);
                }
            } else {
                fileIdDynamicObject.set("snapshot_url", imageUrl);
                fileIdDynamicObject.set("image_url", imageUrl);
            }
            // tax_xml_url is written whenever an XML address exists, whatever the main invoice
            // state.
            if (electricFlag && StringUtils.isNotBlank(xmlUrl)) {
                fileIdDynamicObject.set("tax_xml_url", xmlUrl);
                if ("0".equals(originalStateElectric)) {
                    setElecPersonFile(xmlUrl, fileIdDynamicObject, "xml_url", genFlag);
                }
            }

            // Example: a type 26 OFD with a supplied PDF gets tax_ofd_url = filePath and
            // tax_pdf_url = that PDF, plus ofd_url/pdf_url when state is "0". A converted PDF
            // never reaches tax_pdf_url.
            if ("4".equals(originalType)) {
                if (electricFlag) {
                    fileIdDynamicObject.set("tax_ofd_url", filePath);
                    if (StringUtils.isNotBlank(pdfUrl) && hasPdfElecFlag) {
                        fileIdDynamicObject.set("tax_pdf_url", pdfUrl);
                    }

                    if ("0".equals(originalStateElectric)) {
                        setElecPersonFile(filePath, fileIdDynamicObject, "ofd_url", genFlag);
                        setElecPersonFile(pdfUrl, fileIdDynamicObject, "pdf_url", genFlag);
                    }
                } else {
                    fileIdDynamicObject.set("ofd_url", filePath);
                    fileIdDynamicObject.set("pdf_url", pdfUrl);
                }
            } else {
                if (electricFlag) {
                    // For a PDF original, filePath itself is the PDF address.
                    fileIdDynamicObject.set("tax_pdf_url", filePath);
                    if ("0".equals(originalStateElectric)) {
                        setElecPersonFile(filePath, fileIdDynamicObject, "pdf_url", genFlag);
                    }
                } else {
                    fileIdDynamicObject.set("pdf_url", filePath);
                }
            }

            String needSign = "0";
            // needSign becomes "1" only for types 26/27 with a main invoice whose state is not
            // "1", a positive org and the tax_file_auto_sign parameter on. org is read from the
            // fully loaded row.
            if (!"1".equals(originalStateElectric) && electricFlag && mainObject != null) {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
                if (orgId > 0) {
                    needSign = SysParamUtil.getSysParamByOrgId(orgId, "tax_file_auto_sign") ? "1" : "0";
                }
            }
            // The file record and the main invoice are saved in one transaction. A failure marks
            // rollback and is rethrown; an Exception then reaches the outer catch, which returns
            // false.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[] { fileIdDynamicObject });
                    if("1".equals(needSign)) {
                        mainObject.set("original_state", "1");
                        mainObject.set("original_time", new Date());
                        mainObject.set("modifytime", new Date());
                        // The main invoice is saved only when a save service exists for its type.
                        // Otherwise only the file record changes and original_state stays as
                        // stored.
                        InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());
                        if (service != null) {
                            service.setMainInvoiceInfo(mainObject);
                            SaveServiceHelper.save(new DynamicObject[] { mainObject });
                        }
                    }
                } catch (Throwable e) {
                    logger.error("保存发票文件报错", e);
                    h.markRollback();
                    throw e;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("生成快照失败:" + serialNo, e);
            return false;
        }
    }

    /**
     * Makes a type 26/27 side file local the same way doBusiness handles the main file. An http
     * address is replaced by the uploaded file_url, which may be empty on failure. Any other
     * address is checked in the file service and, if missing, replaced by the ISMC download when
     * that succeeds. On ISMC failure the original address is returned.
     */
    private String getDownloadUrlElec(String fileUrl, String serialNo) {
        if (StringUtils.isNotBlank(fileUrl)) {
            byte[] fileContentElec = null;
            if (StringUtils.isNotEmpty(fileUrl) && fileUrl.startsWith("http")) {
                JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(fileUrl, null);
                fileUrl = fileInfo.getString("file_url");
                if (StringUtils.isEmpty(fileUrl)) {
                    logger.info("销项发票文件xmlUrl或pdf文件下载文件失败{}-{}", serialNo, fileUrl);
                }
            } else {
                fileContentElec = getContent(fileUrl);
                if (!exists(fileContentElec)) {
                    fileContentElec = null;
                }
                if (fileContentElec == null) {
                    String downPath = downIsmcFile(fileUrl);
                    if (downPath != null) {
                        fileUrl = downPath;
                    } else {
                        logger.info("销项发票文件获取文件内容失败{}-{}", serialNo, fileUrl);
                    }
                }
            }
            return fileUrl;
        }
        return null;
    }

    /**
     * A blank filePath never overwrites anything, even with genFlag set.
     */
    private void setElecPersonFile(String filePath, DynamicObject fileIdDynamicObject, String propertyName, boolean genFlag) {
        // 字段为空或需要覆盖时才写入
        if (StringUtils.isBlank(fileIdDynamicObject.getString(propertyName)) || genFlag) {
            if (StringUtils.isNotBlank(filePath)) {
                fileIdDynamicObject.set(propertyName, filePath);
            }
        }
    }

    // 文件不存在时，文件服务返回的是一段含 "not exist." 的短文本
    private boolean exists(byte[] fileContent) {
        // Only replies shorter than 100 bytes are inspected, decoded with the platform charset;
        // null and longer contents count as existing.
        if (fileContent != null && fileContent.length < 100) {
            String str = new String(fileContent);
            return str.indexOf("not exist.") < 0;
        }
        return true;
    }

    /**
     * Reads the whole attachment through the decoding wrapper and returns null on IOException,
     * which callers treat as missing.
     */
    private byte[] getContent(String filePath) {
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(filePath))) {
            return FileUtils.getByte(fileInputStream);
        } catch (IOException e) {
            logger.info("读取文件失败{}", filePath);
        }
        return null;
    }

    /**
     * Does nothing when a file record already exists; otherwise it queues a DOWN_TYPE_GEN task
     * carrying the invoice type. Errors are logged, not rethrown.
     */
    @Override
    public void success(DynamicObject object) {
        // 生成地址
        try {
            String serialNo = object.getString("serial_no");
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id,original_state,pdf_url,image_url,snapshot_url", new QFilter[] { tenantFilter, serialFilter });
            if (fileIdDynamicObject == null) {
                // 尚无文件记录时补建生成任务
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                JSONObject json = new JSONObject();
                json.put("invoiceType", object.getString("attachment_name"));
                service.insert(serialNo, json);
            }
        } catch (Exception e) {
            logger.error("生成地址数据失败", e);
        }
    }

    /**
     * 下载文件
     * 
     * @param url
     *            ismc文件路径
     * @return 上传到文件服务后的地址，失败时为null
     */
    public String downIsmcFile(String url) {
        try {
            // Config keys arrive with their prefix stripped, so "url", "appid", "appsecuret",
            // "accountid" and "user" are read here.
            JSONObject ismcConfig = getIsmcConfig();
            if (ismcConfig.isEmpty()) {
                // ISMC参数异常
                return null;
            }
            // login returns null only when a required value is empty; remote failures throw
            // MsgException, which the outer catch turns into null.
            String token = login(ismcConfig.getString("url"), ismcConfig.getString("appid"), ismcConfig.getString("appsecuret"), ismcConfig.getString("accountid"), ismcConfig.getString("user"),
                "UserName");
            if (token == null) {
                // 获取token失败
                return null;
            }

            // 下载文件
            String fileUrl = ismcConfig.getString("url") + "/attachment/download.do?path=" + url;
            String downUrl = null;
            try {
                downUrl = encryptAcessToken(fileUrl, token);
            } catch (UnsupportedEncodingException e) {
                // token转码异常
                return null;
            }
            String urlFileType = FileUtils.getFileType(url);
            String fileName = null;
            // A fixed name is built only for pdf, ofd or image extensions, so the same ISMC path
            // always maps to the same MD5-based name; otherwise null is passed.
            if ("pdf".equals(urlFileType) || "ofd".equals(urlFileType) || FileUtils.isImage(urlFileType)) {
                fileName = MD5.md5Hex(url) + '.' + urlFileType;
            }
            return FileUtils.downLoadAndUpload(downUrl, fileName, false);
        } catch (Exception e) {
            logger.info("下载文件失败" + e.getMessage());
            return null;
        }
    }

    /**
     * Appends the parameter kdedcba: token + "~~" + current millis, Base64-encoded as UTF-8, then
     * URL-encoded. Example: ".../download.do?path=a.pdf" already has "?", so "&kdedcba=..." is
     * added. A null url keeps "&".
     */
    public static String encryptAcessToken(String url, String accessToken) throws UnsupportedEncodingException {
        String value = accessToken + "~~" + System.currentTimeMillis();
        Base64.Encoder encoder = Base64.getEncoder();
        String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
        String flag = "&";
        if (url != null && url.indexOf("?") == -1) {
            flag = "?";
        }
        return url + flag + "kdedcba=" + URLEncoder.encode(encodeValue, "UTF-8");
    }

    /**
     * Loads every invsm_param_configuration row of type bdm_ismc_config and maps each key with the
     * "bdm_ismc_config_" prefix removed, e.g. "bdm_ismc_config_url" becomes "url". With no rows
     * the JSON is empty.
     */
    private JSONObject getIsmcConfig() {
        // ISMC参数获取
        String configType = "bdm_ismc_config";
        QFilter filter = new QFilter("config_type", "=", configType);
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value",
            new QFilter[] { filter });
        JSONObject ismcConfig = new JSONObject();
        if (collection != null && collection.length > 0) {
            String typeStr = configType + '_';
            for (DynamicObject obj : collection) {
                String key = obj.getString("config_key");
                String val = obj.getString("config_value");
                // replace removes every occurrence of the prefix, not just a leading one.
                ismcConfig.put(key.replace(typeStr, ""), val);
            }
        }
        return ismcConfig;
    }

    /**
     * accountId and userType are not checked. The app token is fetched first, and getAppToken
     * throws on any failure, so login never proceeds without one.
     */
    public String login(String baseUrl, String appId, String appSecuret, String accountId, String user, String userType) {
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appSecuret) || StringUtils.isEmpty(user)) {
            return null;
        }

        // 获取app_token
        String app_token = getAppToken(baseUrl, appId, appSecuret, accountId);

        // 登录参数
        JSONObject params = new JSONObject();
        params.put("user", user);
        params.put("usertype", userType);
        params.put("apptoken", app_token);
        params.put("accountId", accountId);

        try {
            String response = HttpClientUtils.postjson(baseUrl + "/api/login.do", null, params.toJSONString());
            JSONObject json = JSONObject.parseObject(response);
            // A state other than "success" throws MsgException carrying the server's errorMsg;
            // IOException is wrapped in MsgException too.
            if (!"success".equals(json.getString("state"))) {
                throw new MsgException(String.format(ResManager.loadKDString("登录运营平台失败：%1$s", "FileHandleDownAndCreateImgService_0", "imc-rim-common"), json.getString("errorMsg")));
            }
            JSONObject respData = json.getJSONObject("data");
            return respData.getString("access_token");
        } catch (IOException e) {
            throw new MsgException(e, ResManager.loadKDString("登录运营平台异常", "FileHandleDownAndCreateImgService_1", "imc-rim-common"));
        }
    }

    /**
     * The blank-response KDBizException and the non-success MsgException are both caught below and
     * rethrown wrapped in one MsgException that carries the message.
     */
    private String getAppToken(String baseUrl, String appId, String appSecuret, String accountId) {
        JSONObject map = new JSONObject();
        map.put("appId", appId);
        map.put("appSecuret", appSecuret);
        map.put("accountId", accountId);
        try {
            String data = HttpClientUtils.postjson(baseUrl + "/api/getAppToken.do", null, map.toJSONString());
            if (StringUtils.isBlank(data)) {
                throw new KDBizException(ResManager.loadKDString("请求税控云AppToken返回结果为空", "FileHandleDownAndCreateImgService_2", "imc-rim-common"));
            }
            JSONObject json = JSON.parseObject(data);
            if (!"success".equals(json.getString("state"))) {
                throw new MsgException(String.format(ResManager.loadKDString("获取运营平台app_token失败：%s", "FileHandleDownAndCreateImgService_3", "imc-rim-common"), json.getString("errorMsg")));
            } else {
                JSONObject respData = json.getJSONObject("data");
                return respData.getString("app_token");
            }
        } catch (Exception e) {
            throw new MsgException(e, String.format(ResManager.loadKDString("获取运营平台app_token异常:%s", "FileHandleDownAndCreateImgService_4", "imc-rim-common"), e.getMessage()));
        }
    }

}
