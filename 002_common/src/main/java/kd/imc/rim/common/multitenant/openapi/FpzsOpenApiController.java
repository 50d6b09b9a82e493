/*
 * Exposes one POST endpoint that dispatches to an FpzsOpenApiService implementation chosen by
 * reqService. Before dispatch, it resolves the request's org and user numbers into ids. The
 * implementation's ApiResult is copied into a CustomApiResult with normalized error codes. Known
 * exceptions become failures carrying their own codes, and every path that does not return earlier
 * ends in the generic "0001" failure.
 */
package kd.imc.rim.common.multitenant.openapi;

import java.io.Serializable;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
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
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 *  发票助手多租户开放接口
 */

@ApiController(value = "imc", desc = "收票助手")
@ApiMapping("multitenant/fpzs")
public class FpzsOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(FpzsOpenApiController.class);

    private static final long serialVersionUID = 1L;

    @ApiPostMapping(value = "/service", desc = "收票助手")
    public CustomApiResult<@ApiResponseBody("返回参数") Object> service(
            @ApiRequestBody("入参") FpzsServiceOpenApiRequest request
    ){
        long start = System.currentTimeMillis();
        // A null service means the class could not be loaded. The org and user lookups still run
        // before that check.
        FpzsOpenApiService service = FpzsOpenApiService.newInstance(request);
        setOrgAndUser(request);
        if (service != null) {
            logger.info("发票助手多租户请求{},{},{}", request.getReqService(), request.getReqMethod(), request.getReqTraceId());
            try{
                ApiResult apiResult = service.doBusiness(request);
                // A null result falls through to the generic "0001" failure.
                if(apiResult != null){
                    CustomApiResult<Object> result = new CustomApiResult();
                    result.setErrorCode(apiResult.getErrorCode());
                    // An empty code becomes "0000" on success and "0003" otherwise. The code
                    // "success" becomes "0000". Any other code is passed through unchanged.
                    if (StringUtils.isEmpty(apiResult.getErrorCode())){
                        if (apiResult.getSuccess()){
                            result.setErrorCode("0000");
                        }else {
                            result.setErrorCode("0003");
                        }
                    }else if ("success".equals(apiResult.getErrorCode())){
                        result.setErrorCode("0000");
                    }
                    result.setStatus(apiResult.getSuccess());
                    result.setMessage(apiResult.getMessage());
                    result.setData(apiResult.getData());
                    logger.info("发票助手多租户请求2:{},耗时{}", request.getReqTraceId(), System.currentTimeMillis() - start);
                    return result;
                }
            }catch (MsgException e) {
                // A MsgException carries its own error code and message to the caller.
                return CustomApiResult.fail(e.getErrorCode(), e.getMessage());
            }catch (KDException e) {
                ErrorCode error = e.getErrorCode();
                // A KDException without an ErrorCode falls through to the generic failure.
                if (error != null){
                    return CustomApiResult.fail(error.getCode(), error.getMessage());
                }
            }catch (Exception e) {
                // Any other exception is only logged and then ends in "0001".
                logger.error("发票助手多租户请求出错",e);
            }
        }
        return CustomApiResult.fail("0001", "service error");
    }

    /**
     * Writes both ids onto the request so the implementation can read them in doBusiness.
     */
    private void setOrgAndUser(FpzsServiceOpenApiRequest request){
        MultiTenantService service = new MultiTenantService();
        request.setReqOrgId(service.getOrgId(request.getReqOrgNumber()));
        request.setReqUserId(service.getUserId(request.getReqUerNumber()));
    }

}
