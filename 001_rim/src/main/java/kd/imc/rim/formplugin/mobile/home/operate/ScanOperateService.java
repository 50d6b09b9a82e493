/*
 * Handles a scanned invoice QR code. The client sends the code text in a custom event. The text is
 * split on commas, checked for at least seven fields with an eight-digit date field, and mapped to
 * a check parameter. SimplyCheckService checks and saves the invoice using the page's org and user
 * parameters. On success, the invoice's mainId and totalAmount are added to the selected invoices
 * and the summary is refreshed. On failure, a message shows the check's description.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 扫描发票二维码：客户端扫码后发 scanQRCode 事件，内容为 01,发票类型,代码,号码,金额,开票日期(yyyyMMdd),校验码,...，查验入库后加入已选发票
 */
public class ScanOperateService extends UploadOperateService {

    private static Log logger = LogFactory.getLog(ScanOperateService.class);

    public ScanOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getClientMethod() {
        return "scanQRCode";
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String[] qr = String.valueOf(e.getEventArgs()).split(",");
        // Index 1 is the type, 2 the code, 3 the number, 4 the amount, 5 the date and 6 the check
        // code, so a code with fewer than seven fields cannot be checked.
        if (qr.length < 7 || !qr[5].matches("\\d{8}")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("不是有效的发票二维码", "ScanOperateService_0", "imc-rim-formplugin"));
            return;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InputInvoiceTypeEnum.getAwsTypeByLqType(qr[1]));
        // Slices the eight digits at 0-4, 4-6 and 6-8 and joins them with hyphens to give
        // yyyy-MM-dd.
        String date = qr[5].substring(0, 4) + "-" + qr[5].substring(4, 6) + "-" + qr[5].substring(6);
        // Only the last six characters of a longer check code are kept: a 20-character code passes
        // characters 15 to 20, and a code of six or fewer passes unchanged.
        String checkCode = qr[6].length() > 6 ? qr[6].substring(qr[6].length() - 6) : qr[6];
        BigDecimal amount = BigDecimalUtil.transDecimal(qr[4]);
        Map<String, Object> customParams = getCustomParams();
        long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
        Map<String, Object> busiParams = new HashMap<>(4);
        busiParams.put("rim_user", customParams.get("rim_user"));
        busiParams.put(InvoiceSaveConstant.OPERATE_USER_ID, customParams.get(InvoiceSaveConstant.OPERATE_USER_ID));
        CheckResult result = SimplyCheckService.checkInvoiceAndSave(new CheckParam(qr[2], qr[3], invoiceType, date, amount, checkCode, amount),
                orgId > 0 ? orgId : null, null, busiParams);
        logger.info("扫码查验结果:{}", result);
        // A null result, or any errcode other than SUCCESS's code, shows the failure and adds
        // nothing to the selection.
        if (result == null || !ErrorType.SUCCESS.getCode().equals(result.getErrcode())) {
            plugin.getView().showMessage(ResManager.loadKDString("查验失败", "ScanOperateService_1", "imc-rim-formplugin"),
                    result == null ? ErrorType.FAIL.getName() : result.getDescription(), MessageTypes.Default);
            return;
        }
        JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(result.getData()));
        // The singleton map adds exactly one invoice, with no attachments.
        addSelected((String) customParams.get("indexPageId"), Collections.singletonMap(invoice.getLong("mainId"), invoice.getBigDecimal("totalAmount")), null);
        refreshSelectedInfo("scan");
        plugin.getView().showSuccessNotification(ResManager.loadKDString("查验成功，已加入已选发票", "ScanOperateService_2", "imc-rim-formplugin"));
    }
}
