/*
 * Exposes an HTTP POST endpoint that forwards a request to a named business service in the imc/rim
 * application and converts its map reply into a CustomApiResult. The request supplies the service
 * name, method and data, and its request id is logged along with the elapsed time. A MsgException
 * or a KDException with an error code becomes a failure carrying that code; any other exception is
 * logged and returned as code "0003".
 */
package kd.imc.rim.formplugin.message;

import java.io.Serializable;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.model.openapi.MserviceOpenApiRequest;

@ApiController(value = "imc", desc = "收票管理")
@ApiMapping("mservice/fpzs")
public class RimMserviceOpenApiPlugin implements Serializable {
    private static final Log logger = LogFactory.getLog(RimMserviceOpenApiPlugin.class);

    private static final long serialVersionUID = 1L;
    @ApiPostMapping(value = "/send", desc = "收票管理微服务")
    public CustomApiResult<@ApiResponseBody("返回参数") Object> send(@ApiRequestBody("入参") MserviceOpenApiRequest request)
    {
        long start = System.currentTimeMillis();
        try
        {
            logger.info("收票管理http转微服务请求{},{},{}",request.getServiceName(),request.getMethod(),request.getRequestId());

            // The request data is passed as the only argument, and the reply is cast to a map, so
            // the called method is expected to return a map with errcode, description and data
            // keys.
            Map<String,Object> msResult = (Map<String,Object>) DispatchServiceHelper.invokeBizService("imc", "rim", request.getServiceName(), request.getMethod(), new Object[]{request.getData()});
            if(msResult!=null)
            {
                CustomApiResult<Object> result = new CustomApiResult<>();
                result.setErrorCode((String) msResult.get("errcode"));
                result.setMessage((String) msResult.get("description"));
                // Status is true only when errcode is exactly "0000"; a missing errcode gives
                // null, which makes status false.
                result.setStatus("0000".equals(result.getErrorCode()));
                result.setData(msResult.get("data"));

                logger.info("收票管理http转微服务请求2:{},耗时{}",request.getRequestId(),System.currentTimeMillis()-start);
                return result;
            }

        }
        catch(MsgException msgException)
        {
            return CustomApiResult.fail(msgException.getErrorCode(), msgException.getMessage());
        }
        catch (KDException kde) {
            // A KDException without an ErrorCode is not returned here and falls through to the
            // generic failure at the end.
            ErrorCode error = kde.getErrorCode();
            if (error != null) {
                return CustomApiResult.fail(error.getCode(), error.getMessage());
            }
        }
        catch (Exception e)
        {
            logger.error("收票管理http转微服务请求出错",e);
            return CustomApiResult.fail("0003", e.getMessage());
        }
        // Reached when the service returns null or a KDException carries no error code; both give
        // code "0001".
        return CustomApiResult.fail("0001","service error");
    }
}
