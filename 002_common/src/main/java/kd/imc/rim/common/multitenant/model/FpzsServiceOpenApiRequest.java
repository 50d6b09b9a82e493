/*
 * Body of the open API service call. The caller names the account, tenant, org number, user
 * number, target service, method, trace id and an untyped payload. reqOrgId and reqUserId carry no
 * @ApiParam. The controller fills them from the org and user numbers before dispatch.
 */
package kd.imc.rim.common.multitenant.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FpzsServiceOpenApiRequest {
    @ApiParam("reqAccountId")
    private String reqAccountId;
    @ApiParam("reqTenantId")
    private String reqTenantId;
    /**
     * Sent by the caller. The controller resolves it to reqOrgId through MultiTenantService.
     */
    @ApiParam("reqOrgNumber")
    private String reqOrgNumber;
    /**
     * Filled by the controller before doBusiness runs, overwriting any value already present.
     */
    private Long reqOrgId;
    /**
     * Resolved into reqUserId the same way the org number is resolved.
     */
    @ApiParam("reqUerNumber")
    private String reqUerNumber;
    private Long reqUserId;
    /**
     * A simple class name, appended to the impl package by FpzsOpenApiService.newInstance to
     * choose the implementation.
     */
    @ApiParam("reqService")
    private String reqService;
    /**
     * The controller only logs this; the implementation is chosen by reqService.
     */
    @ApiParam("reqMethod")
    private String reqMethod;
    @ApiParam("reqTraceId")
    private String reqTraceId;
    /**
     * Payload for the implementation, which can convert it with getJSONObject or getJSONArray.
     */
    @ApiParam("reqParam")
    private Object reqParam;

    public String getReqAccountId() {
        return reqAccountId;
    }

    public void setReqAccountId(String reqAccountId) {
        this.reqAccountId = reqAccountId;
    }

    public String getReqTenantId() {
        return reqTenantId;
    }

    public void setReqTenantId(String reqTenantId) {
        this.reqTenantId = reqTenantId;
    }

    public String getReqOrgNumber() {
        return reqOrgNumber;
    }

    public void setReqOrgNumber(String reqOrgNumber) {
        this.reqOrgNumber = reqOrgNumber;
    }

    public String getReqUerNumber() {
        return reqUerNumber;
    }

    public void setReqUerNumber(String reqUerNumber) {
        this.reqUerNumber = reqUerNumber;
    }

    public String getReqService() {
        return reqService;
    }

    public void setReqService(String reqService) {
        this.reqService = reqService;
    }

    public String getReqMethod() {
        return reqMethod;
    }

    public void setReqMethod(String reqMethod) {
        this.reqMethod = reqMethod;
    }

    public String getReqTraceId() {
        return reqTraceId;
    }

    public void setReqTraceId(String reqTraceId) {
        this.reqTraceId = reqTraceId;
    }

    public Object getReqParam() {
        return reqParam;
    }

    public void setReqParam(Object reqParam) {
        this.reqParam = reqParam;
    }

    public Long getReqOrgId() {
        return reqOrgId;
    }

    public void setReqOrgId(Long reqOrgId) {
        this.reqOrgId = reqOrgId;
    }

    public Long getReqUserId() {
        return reqUserId;
    }

    public void setReqUserId(Long reqUserId) {
        this.reqUserId = reqUserId;
    }
}
