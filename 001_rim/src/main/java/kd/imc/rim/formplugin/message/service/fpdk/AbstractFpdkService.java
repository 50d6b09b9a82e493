/*
 * Base for invoice deduction message handlers. doBusiness serializes the request object to JSON,
 * rejects a null parse with PARAM_NULL, and hands the JSONObject to the subclass's getResult.
 * Helper methods let subclasses find the deduction service for a tax number's channel type and
 * validate enumerated parameters. Every failure throws MsgException with an ErrorType code.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

/**
 * 发票抵扣消息服务：入参转为JSON后按纳税人的收票通道处理
 */
public abstract class AbstractFpdkService extends AbstractMessageServie {

    protected String type;

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // Serializing first means the request can arrive as any object the platform serializer
        // handles and still be read as a JSONObject.
        JSONObject req = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        if (req == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        return getResult(req);
    }

    public abstract ApiResult getResult(JSONObject reqObject);

    /**
     * 纳税人收票通道对应的抵扣服务
     */
    public DeductService getDeductService(String taxNo, Long orgId) {
        if (StringUtils.isBlank(taxNo)) {
            throw new MsgException(ErrorType.TAXNO_NULL.getCode(), ErrorType.TAXNO_NULL.getName());
        }
        // The channel type is looked up from the tax number. A blank result means no channel is
        // set up, and the call fails with DKTYPE_NULL before any service is built.
        String dkType = DeductionConstant.getDkType(taxNo);
        if (StringUtils.isBlank(dkType)) {
            throw new MsgException(ErrorType.DKTYPE_NULL.getCode(), ErrorType.DKTYPE_NULL.getName());
        }
        return DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
    }

    /**
     * Throws PARAM_ERROR when value is not in allowed. The message names the field and value and
     * lists the allowed values joined by commas: for example, value 3 with allowed {1,2} reports 3
     * against 1,2. A null value fails unless allowed contains null.
     */
    public void checkValue(String value, String fieldName, String[] allowed) {
        if (!Arrays.asList(allowed).contains(value)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("%1$s的值[%2$s]不正确,可选值为:%3$s", "AbstractFpdkService_0", "imc-rim-formplugin"), fieldName, value, String.join(",", allowed)));
        }
    }
}
