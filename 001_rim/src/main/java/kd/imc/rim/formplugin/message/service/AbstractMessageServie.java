/*
 * Base for message handlers: subclasses turn a request object into an ApiResult, and successResult
 * builds a success result with ErrorType.SUCCESS's code and name.
 */
package kd.imc.rim.formplugin.message.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;

/**
 * 收票消息服务，由收票微服务按名称调用
 */
public abstract class AbstractMessageServie {

    public abstract ApiResult doBusiness(Object reqObject);

    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }
}
