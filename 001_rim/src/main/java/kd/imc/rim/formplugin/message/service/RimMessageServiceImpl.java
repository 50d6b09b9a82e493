/*
 * Entry points of the message microservice. Each public method builds the handler for its message
 * type and passes the request to execute. execute logs the handler class, runs doBusiness and
 * converts the ApiResult into the errcode, description and data map.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.formplugin.message.service.fpdk.ChangeTaxperiodService;

/**
 * 收票消息微服务（imc.rim.RimMessageService），方法名即消息类型，返回 {errcode, description, data}
 */
public class RimMessageServiceImpl {

    private static final Log logger = LogFactory.getLog(RimMessageServiceImpl.class);

    /**
     * 按关联key取推送的数据，取后即删
     */
    public Map<String, Object> pushMsg(Object data) {
        return execute(new PushMsgService(), data);
    }

    /**
     * 变更纳税人的税款所属期
     */
    public Map<String, Object> changeTaxperiod(Object data) {
        // The type string given to the handler is the same as this method's name.
        return execute(new ChangeTaxperiodService("changeTaxperiod"), data);
    }

    private Map<String, Object> execute(AbstractMessageServie service, Object data) {
        logger.info("收票消息服务{}", service.getClass().getSimpleName());
        return RimApiHelper.toMsResult(service.doBusiness(data));
    }
}
