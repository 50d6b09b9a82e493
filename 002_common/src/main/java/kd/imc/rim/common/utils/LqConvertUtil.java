/*
 * Calls the bdm microservice and maps a returned invoice record onto invoice main-info fields.
 * invokeService logs the api type and tax number, sends the JSON parameter to the named service's
 * send method, and requires a JSON object back. convertInvoiceMainInfo copies the mapped fields,
 * sets the invoice type from awsType, and parses kprq and gxsj through DateUtils.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 乐企接口调用（bdm微服务）及乐企发票数据转换
 */
public class LqConvertUtil {

    private static final Log LOGGER = LogFactory.getLog(LqConvertUtil.class);

    /**
     * 发票下载类接口所在的微服务，抵扣类接口由调用方指定 DeductApiService
     */
    private static final String DEFAULT_SERVICE = "InvoiceApiService";

    /**
     * 乐企字段 -> 发票主信息字段
     */
    private static final String[][] MAIN_FIELDS = {{"fpdm", "invoiceCode"}, {"fphm", "invoiceNo"}, {"je", "invoiceAmount"},
            {"se", "totalTaxAmount"}, {"jshj", "totalAmount"}, {"xsfnsrsbh", "salerTaxNo"}, {"xsfmc", "salerName"},
            {"gmfnsrsbh", "buyerTaxNo"}, {"gmfmc", "buyerName"}, {"fpzt", "invoiceStatus"}, {"gxzt", "authenticateFlag"},
            {"yxse", "effectiveTaxAmount"}, {"skssq", "taxPeriod"}, {"yt", "deductionPurpose"}, {"jym", "checkCode"}};

    public static JSONObject invokeService(JSONObject param) {
        return invokeService(param, DEFAULT_SERVICE);
    }

    /**
     * @return 乐企返回的 {errcode, description, data}，业务失败也原样返回
     * @throws MsgException 服务无返回或返回不是 JSON
     */
    public static JSONObject invokeService(JSONObject param, String serviceName) {
        LOGGER.info("乐企接口{}请求:{}", param.getString("api_type"), param.getString("nsrsbh"));
        // Dispatches to cloud imc, app bdm, method send, with the parameter object as the single
        // argument.
        Object result = DispatchServiceHelper.invokeBizService("imc", "bdm", serviceName, "send", new Object[]{param});
        // A null result also fails this check, so callers never receive null. A JSON object
        // carrying a business error code is returned unchanged.
        if (!(result instanceof JSONObject)) {
            throw new MsgException(ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR.getName());
        }
        return (JSONObject) result;
    }

    /**
     * 乐企发票（表头、进销项、未勾选初始化数据）转为发票主信息，发票类型取 awsType 对应的类型
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject lqInvoice, String awsType) {
        JSONObject invoice = new JSONObject();
        // MAIN_FIELDS pairs are {field in the returned record, field in the main info}.
        for (String[] field : MAIN_FIELDS) {
            // Only non-null source values are copied, so a field missing from the record is absent
            // from the result rather than present as null.
            if (lqInvoice.get(field[0]) != null) {
                invoice.put(field[1], lqInvoice.get(field[0]));
            }
        }
        invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
        invoice.put("invoiceDate", DateUtils.stringToDate(lqInvoice.getString("kprq")));
        invoice.put("selectTime", DateUtils.stringToDate(lqInvoice.getString("gxsj"), "yyyy-MM-dd HH:mm:ss"));
        return invoice;
    }
}
