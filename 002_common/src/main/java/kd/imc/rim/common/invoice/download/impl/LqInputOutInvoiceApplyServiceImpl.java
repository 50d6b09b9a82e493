/*
 * Applies for a batch invoice download over a date range for one tax number, choosing the request
 * shape by invoice type. The aws type is mapped to a type code: HGJKS and WITHHOLDING send a
 * tfrqq/tfrqz range, and every other type sends a kprqq/kprqz range with fplx and sjlx. Failures
 * come back as error objects, not exceptions. On success the returned serial number is converted
 * and recorded through the parent's convertApplyResult and dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 调用乐企api申请进销项发票下载
 */
public class LqInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputOutInvoiceApplyServiceImpl.class);


    /**
     * 按税号和日期区间申请发票下载
     */
    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject result;
        JSONObject param = new JSONObject();
        LOGGER.info("applyInputOutDownInvoice invoiceType:{}", invoiceType);
        // The branches compare this code, not the aws string, and convertApplyResult later
        // receives the aws type mapped back from it.
        Long type = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
        param.put("nsrsbh", taxNo);
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            param.put("tfrqq", DateUtils.format(begin, "yyyyMMdd"));
            param.put("tfrqz", DateUtils.format(end, "yyyyMMdd"));
            param.put("api_type", "PLHGJKSXZSQ");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            param.put("kjywrsbh", taxNo);
            param.put("tfrqq", DateUtils.format(begin, "yyyyMMdd"));
            param.put("tfrqz", DateUtils.format(end, "yyyyMMdd"));
            param.put("api_type", "PLZZSDKDJWSPZXZSQ");
        } else {
            // Only this branch sends fplx and sjlx, with fplx being the aws type mapped to its lq
            // code and sjlx the caller's dataType.
            String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(invoiceType);
            param.put("kprqq", DateUtils.format(begin, "yyyyMMdd"));
            param.put("kprqz", DateUtils.format(end, "yyyyMMdd"));
            param.put("fplx", lqType);
            param.put("sjlx", dataType);
            param.put("api_type", "PLFPXZSQ");
        }
        try {
            result = LqConvertUtil.invokeService(param);
        } catch (MsgException msg) {
            // A MsgException keeps its own code and message, while any other exception becomes
            // 0202.
            result = ResultContant.createJSONObject(msg.getErrorCode(), msg.getErrorMsg());
            LOGGER.info("乐企进销项申请失败:{},{}", taxNo, result);
        } catch (Exception e) {
            result = ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("进销项申请失败", "LqInputOutInvoiceApplyServiceImpl_0", "imc-rim-common", new Object[0]));

            LOGGER.error("乐企进销项申请失败:" + taxNo, e);
        }
        LOGGER.info("乐企进销项申请结果:{},{}", taxNo, result);

        if (ResultContant.isSuccess(result)) {
            JSONObject dataInfo = result.getJSONObject("data");
            // When data is missing, the success response is returned as received and dealResult is
            // not called.
            if (dataInfo != null) {
                // The serial number is looked up under the key lsh or pclsh.
                String lsh = CommonUtils.getJsonValue(dataInfo, String.class, "lsh", "pclsh");
                // A success without a serial number is turned into a 0202 failure, and nothing is
                // recorded.
                if (StringUtils.isEmpty(lsh)) {
                    LOGGER.info("乐企进销项申请失败:{},{}", taxNo, "流水号为空!");
                    result = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("进销项申请失败", "LqInputOutInvoiceApplyServiceImpl_0", "imc-rim-common", new Object[0]));
                    return result;
                }
                result = convertApplyResult(lsh, dataType, InputInvoiceTypeEnum.getAwsType(type), begin, end);
                dealResult(result, initDynamicObject, logId, orgId, taxNo, invoiceType, null);
            }
        }
        return result;
    }


}
