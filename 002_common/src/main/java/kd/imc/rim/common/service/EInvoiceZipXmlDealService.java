/*
 * Turns an invoice XML file, or a zip that carries one, into a single recognition record and
 * passes it on to be verified and saved. analysisAndCheckSave gets the bytes, extracts the text,
 * rejects anything that does not start with '<', and calls checkAndSaveXml. ElectAccVoucherService
 * also calls checkAndSaveXml with XBRL text. parseInvoiceXml flattens the XML tree through the
 * recursive read, putting leaf values into the invoice and leaf-only goods groups into item rows.
 * Exceptions are logged and returned as a FAIL result, never thrown.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ZipUtil;
import kd.imc.rim.file.utils.ofd.OfdReadUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 数电发票xml（或只含一个xml的zip）：解析、查验、入库
 */
public class EInvoiceZipXmlDealService {

    private static final Log logger = LogFactory.getLog(EInvoiceZipXmlDealService.class);

    public static JSONObject analysisAndCheckSave(String url, String fileName, Long orgId, JSONObject businessParam, byte[] fileContent) {
        try {
            // Bytes passed in win, and the url is fetched only when none are given.
            byte[] content = fileContent != null ? fileContent : RecognitionCheckHelper.getFileContent(url);
            String xml = null;
            // Zip handling is chosen by the file name. A null ZipUtil result means no XML, and
            // otherwise the text is in "message".
            if (FileUtils.checkFileType(fileName, "zip")) {
                JSONObject xmlInfo = ZipUtil.getXml(content);
                xml = xmlInfo == null ? null : xmlInfo.getString("message");
            } else {
                xml = new String(content, StandardCharsets.UTF_8);
            }
            // Leading whitespace is ignored, so " <Invoice>" passes while plain non-XML text gives
            // PARAM_ERROR.
            if (xml == null || !xml.trim().startsWith("<")) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("文件中没有发票xml", "EInvoiceZipXmlDealService_0", "imc-rim-common"));
            }
            return checkAndSaveXml(xml, url, fileName, orgId, businessParam);
        } catch (Exception e) {
            logger.error("发票xml解析失败" + fileName, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("发票xml解析失败", "EInvoiceZipXmlDealService_1", "imc-rim-common"));
        }
    }

    /**
     * 发票xml解析为一张发票，查验、入库
     */
    static JSONObject checkAndSaveXml(String xml, String url, String fileName, Long orgId, JSONObject businessParam) throws Exception {
        List<Object> invoices = new ArrayList<>(1);
        JSONArray recognitionArray = new JSONArray();
        // The single parsed invoice is wrapped in an array so convertRecognitionEntity can fill
        // invoices, with "items" naming the detail list.
        recognitionArray.add(parseInvoiceXml(xml));
        ConvertFieldUtil.convertRecognitionEntity(invoices, recognitionArray, "items");
        return new RecognitionCheckHelper().checkAndSave(invoices, orgId, businessParam,
                RecognitionCheckHelper.getFileUrls(url, fileName));
    }

    /**
     * 发票xml（数电发票xml、电子会计凭证xbrl）转换为识别数据：末级元素按本地名取值（同名取第一个），含商品名称的元素为一行明细；
     * 票种名称含“专用”时为数电专票，否则为数电普票
     */
    private static JSONObject parseInvoiceXml(String xml) throws Exception {
        JSONObject invoice = new JSONObject();
        JSONArray items = new JSONArray();
        read(OfdReadUtil.parse(xml.getBytes(StandardCharsets.UTF_8)), invoice, items);
        invoice.put("items", items);
        // The special-invoice test scans the whole raw XML text for the localized phrase, not one
        // particular element.
        boolean special = xml.contains(ResManager.loadKDString("专用发票", "EInvoiceZipXmlDealService_2", "imc-rim-common"));
        invoice.put("invoiceType", (special ? InputInvoiceTypeEnum.ELECTRIC_SPECIAL : InputInvoiceTypeEnum.ELECTRIC_ORDINARY).getCode());
        return invoice;
    }

    private static void read(Element parent, JSONObject values, JSONArray items) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            // Only elements with child elements reach this branch. Leaf elements go to the else
            // branch.
            if (!OfdReadUtil.elements(element, "*").isEmpty()) {
                boolean item = !OfdReadUtil.elements(element, "ItemName").isEmpty()
                        || !OfdReadUtil.elements(element, "NameOfTaxableGoodsOrServices").isEmpty();
                // A group becomes an item row only if it has an ItemName or
                // NameOfTaxableGoodsOrServices child and every child is a leaf. For example,
                // <Item><ItemName>A</ItemName><Amount>1</Amount></Item> gives the row
                // {ItemName:"A", Amount:"1"}. Any other group is read into the same values object,
                // so nested fields flatten into their parent.
                if (item && OfdReadUtil.elements(element, "*").stream().allMatch(e -> OfdReadUtil.elements(e, "*").isEmpty())) {
                    JSONObject row = new JSONObject();
                    read(element, row, items);
                    items.add(row);
                } else {
                    read(element, values, items);
                }
            } else {
                // Keys are local names, so namespace prefixes are dropped. putIfAbsent keeps the
                // first occurrence: with two header Amount elements, the first one's trimmed text
                // stays.
                values.putIfAbsent(element.getLocalName(), element.getTextContent().trim());
            }
        }
    }
}
