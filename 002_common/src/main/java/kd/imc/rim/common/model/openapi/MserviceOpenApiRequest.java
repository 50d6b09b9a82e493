/*
 * Request body for a micro-service open API call: @ApiModel marks the class for the open API layer
 * and each @ApiParam names the request field behind one member. A caller sets the service name,
 * the method to run, a request id and a free-form data payload, and reads them back through plain
 * getters and setters.
 */
package kd.imc.rim.common.model.openapi;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MserviceOpenApiRequest {
    @ApiParam("serviceName")
    private String serviceName;
    @ApiParam("method")
    private String method;
    @ApiParam("requestId")
    private String requestId;
    /**
     * data is typed Object, so its shape is whatever the called method expects; nothing here
     * checks it.
     */
    @ApiParam("data")
    private Object data;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
