/*
 * Serves the invoice assistant's collection screens. It loads invoice records by serial number, or
 * by type, code and number, as maps, and checks whether an invoice is already linked. It also
 * records field-level edit history, and renders a plain text image of an invoice that is uploaded
 * and stored on the invoice's file record. File records are looked up per serial number and tenant
 * through loadFile, which createImage and getFileBySerial share.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手采集：发票、文件、修改记录
 */
public class FpzsInvoiceCollectService {

    public Map<String, Map<String, Object>> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        List<Map<String, DynamicObject>> invoices = InvoiceQueryService.queryInvoices(new QFilter("serial_no", "=", serialNo));
        // Only the first match is used, and each of its entries becomes a plain map. No match
        // gives an empty map.
        if (!invoices.isEmpty()) {
            invoices.get(0).forEach((key, obj) -> result.put(key, DynamicObjectUtil.dynamicObjectToMap(obj)));
        }
        return result;
    }

    /**
     * 发票是否已关联单据或附件
     */
    public Boolean exsitAttachExpenseRelation(String serialNo) {
        QFilter[] filter = new QFilter("serial_no", "=", serialNo).toArray();
        // The result is true when either a bill relation or an attachment relation exists. The
        // attachment check runs only when no bill relation is found.
        return QueryServiceHelper.exists("rim_expense_relation", filter) || QueryServiceHelper.exists("rim_attach_relation", filter);
    }

    public Map<String, Object> loadMainInvoice(String serialNo) {
        return DynamicObjectUtil.dynamicObjectToMap(
                BusinessDataServiceHelper.loadSingle("rim_invoice", null, new QFilter("serial_no", "=", serialNo).toArray()));
    }

    public Map<String, Object> queryMainInvoice(Long invoiceType, String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoice_type", "=", invoiceType).and("invoice_no", "=", invoiceNo);
        // An empty code matches on type and number alone.
        if (StringUtils.isNotEmpty(invoiceCode)) {
            filter.and("invoice_code", "=", invoiceCode);
        }
        return DynamicObjectUtil.dynamicObjectToMap(BusinessDataServiceHelper.loadSingle("rim_invoice", null, filter.toArray()));
    }

    /**
     * 航空运输电子客票行程单（纸质或数电）的票面及行程明细
     */
    public Map<String, Object> queryAirInvoice(String serialNo) {
        QFilter[] filter = new QFilter("serial_no", "=", serialNo).toArray();
        DynamicObject air = BusinessDataServiceHelper.loadSingle("rim_inv_air", null, filter);
        // The paper table is tried first, and the electronic table only when the paper table has
        // no row.
        return DynamicObjectUtil.dynamicObjectToMap(air != null ? air : BusinessDataServiceHelper.loadSingle("rim_inv_air_ele", null, filter));
    }

    /**
     * 记录发票修改前后的信息及修改的字段
     */
    public void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        // The compared keys are the union of both objects' keys, so a field present on one side
        // only can still count as changed.
        Set<String> fields = new HashSet<>(afterInvoiceInfo == null ? new HashSet<>() : afterInvoiceInfo.keySet());
        if (beforeInvoiceInfo != null) {
            fields.addAll(beforeInvoiceInfo.keySet());
        }
        List<String> changed = new ArrayList<>(fields.size());
        for (String field : fields) {
            // Values are compared as strings, so 10 and "10" are equal, and a key that is missing
            // on one side equals a null value on the other.
            String before = beforeInvoiceInfo == null ? null : beforeInvoiceInfo.getString(field);
            String after = afterInvoiceInfo == null ? null : afterInvoiceInfo.getString(field);
            if (!StringUtils.equals(before, after)) {
                changed.add(field);
            }
        }
        // One history row is written per call even when nothing changed; in that case
        // modify_fields is empty.
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject("rim_invoice_modify_his");
        his.set("serial_no", finalSerialNo);
        his.set("before_info", beforeInvoiceInfo == null ? null : beforeInvoiceInfo.toJSONString());
        his.set("after_info", afterInvoiceInfo == null ? null : afterInvoiceInfo.toJSONString());
        // Field order follows HashSet iteration and is not fixed.
        his.set("modify_fields", String.join(",", changed));
        his.set("modifier", RequestContext.get().getCurrUserId());
        his.set("modify_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{his});
    }

    /**
     * 按发票信息生成票面图片，存为发票的影像
     *
     * @param invoice 发票json（serialNo 必填）
     */
    public JSONObject createImage(String invoice) {
        // A blank string and a JSON object without serialNo are both rejected before any drawing.
        JSONObject data = StringUtils.isBlank(invoice) ? null : JSONObject.parseObject(invoice);
        if (data == null || StringUtils.isEmpty(data.getString("serialNo"))) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票流水号为空", "FpzsInvoiceCollectService_0", "imc-rim-common")));
        }
        String[][] lines = {{"invoiceCode", ResManager.loadKDString("发票代码", "FpzsInvoiceCollectService_1", "imc-rim-common")},
                {"invoiceNo", ResManager.loadKDString("发票号码", "FpzsInvoiceCollectService_2", "imc-rim-common")},
                {"invoiceDate", ResManager.loadKDString("开票日期", "FpzsInvoiceCollectService_3", "imc-rim-common")},
                {"buyerName", ResManager.loadKDString("购买方", "FpzsInvoiceCollectService_4", "imc-rim-common")},
                {"salerName", ResManager.loadKDString("销售方", "FpzsInvoiceCollectService_5", "imc-rim-common")},
                {"totalAmount", ResManager.loadKDString("价税合计", "FpzsInvoiceCollectService_6", "imc-rim-common")}};
        // The height grows with the number of lines: six lines give 60 + 6 × 40 = 300 pixels, on
        // an 800-pixel width.
        BufferedImage image = new BufferedImage(800, 60 + lines.length * 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // A new TYPE_INT_RGB image starts black, so it is filled white before the text is drawn.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        for (int i = 0; i < lines.length; i++) {
            // Line i is drawn at y = 50 + 40i, so the six labels sit from 50 to 250. A missing
            // value prints as empty text after its label.
            g.drawString(lines[i][1] + ": " + StringUtils.defaultString(data.getString(lines[i][0])), 30, 50 + i * 40);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // A write failure is rethrown as a business exception that carries only the message.
            throw new KDBizException(e.getMessage());
        }
        String serialNo = data.getString("serialNo");
        // The file is uploaded under the snapshot directory as <serialNo>.jpg, so repeat calls for
        // one serial number use the same path.
        String url = FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("snapshot") + serialNo + ".jpg", serialNo + ".jpg", out.toByteArray());
        DynamicObject file = loadFile(serialNo);
        file.set("snapshot_url", url);
        // The same URL is stored as both the snapshot and the image.
        file.set("image_url", url);
        SaveServiceHelper.save(new DynamicObject[]{file});
        // The record is reloaded after saving, so the reply reflects what was stored.
        return getFileBySerial(serialNo);
    }

    public JSONObject getFileBySerial(String serialNo) {
        DynamicObject file = loadFile(serialNo);
        JSONObject json = new JSONObject();
        json.put("serialNo", serialNo);
        // Each column is returned under its toCamel key. When no record exists, loadFile's unsaved
        // new object is read, and this call stores nothing.
        for (String field : new String[]{"snapshot_url", "image_url", "pdf_url", "ofd_url", "xml_url", "original_type"}) {
            json.put(InvoiceConvertService.toCamel(field), file.getString(field));
        }
        return json;
    }

    /**
     * 发票的文件记录，没有时新建（未保存）
     */
    public static DynamicObject loadFile(String serialNo) {
        // Records are scoped to the current tenant, so the same serial number in another tenant
        // has its own record.
        QFilter filter = new QFilter("serial_no", "=", serialNo).and("tenant_no", "=", TenantUtils.getTenantNo());
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", null, filter.toArray());
        if (file == null) {
            // The new object is not saved here; createImage saves it, getFileBySerial does not.
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("serial_no", serialNo);
            file.set("tenant_no", TenantUtils.getTenantNo());
        }
        return file;
    }
}
