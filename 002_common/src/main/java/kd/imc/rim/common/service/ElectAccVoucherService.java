/*
 * Extracts XBRL text from an electronic accounting voucher file and hands it to
 * EInvoiceZipXmlDealService.checkAndSaveXml. The source is chosen by file name: ofd and zip have
 * their own extractors, and anything else is opened as a PDF whose embedded files are searched.
 * When no XBRL is found, the result code is "0001" so the caller can send the file to another
 * service. Exceptions are logged and returned as FAIL.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ZipUtil;
import kd.imc.rim.common.utils.extract.OfdExtractUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/**
 * 电子会计凭证（ofd、pdf、zip 中携带的 xbrl）：解析、查验、入库；文件不含 xbrl 时返回 0001，由其它服务处理
 */
public class ElectAccVoucherService {

    private static final Log logger = LogFactory.getLog(ElectAccVoucherService.class);

    public JSONObject dealVoucher(String url, String fileName, Long orgId, JSONObject businessParam, byte[] fileContent) {
        try {
            // Bytes passed in take precedence over downloading from the url.
            byte[] content = fileContent != null ? fileContent : RecognitionCheckHelper.getFileContent(url);
            String xbrl = getXbrl(content, fileName);
            if (xbrl == null) {
                return ResultContant.createJSONObject("0001",
                        ResManager.loadKDString("文件中没有电子会计凭证", "ElectAccVoucherService_0", "imc-rim-common"));
            }
            return EInvoiceZipXmlDealService.checkAndSaveXml(xbrl, url, fileName, orgId, businessParam);
        } catch (Exception e) {
            logger.error("电子会计凭证处理失败" + fileName, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("电子会计凭证处理失败", "ElectAccVoucherService_1", "imc-rim-common"));
        }
    }

    private String getXbrl(byte[] content, String fileName) throws Exception {
        if (FileUtils.checkFileType(fileName, "ofd")) {
            return OfdExtractUtil.getXbrlStr(content);
        }
        if (FileUtils.checkFileType(fileName, "zip")) {
            JSONObject xbrl = ZipUtil.getXbrl(content);
            return xbrl == null ? null : xbrl.getString("message");
        }
        // pdf 的附件中携带的 xbrl
        try (PDDocument pdf = Loader.loadPDF(content)) {
            // The names dictionary and its embedded-file tree may be absent. Each null leads to
            // the null return below.
            PDEmbeddedFilesNameTreeNode tree = pdf.getDocumentCatalog().getNames() == null ? null
                    : pdf.getDocumentCatalog().getNames().getEmbeddedFiles();
            Map<String, PDComplexFileSpecification> files = tree == null ? null : tree.getNames();
            if (files != null) {
                // The first embedded file whose UTF-8 text contains the XBRL instance namespace is
                // returned, and any later files are not read.
                for (PDComplexFileSpecification file : files.values()) {
                    String data = new String(file.getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8);
                    if (data.contains("http://www.xbrl.org/2003/instance")) {
                        return data;
                    }
                }
            }
        }
        return null;
    }
}
