/*
 * Calls FpzsOpenApiController.service once with a request naming no known service, then checks
 * both the refusal in the result and the ids written back into the request.
 */
package kd.imc.rim.common.multitenant.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Store;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;

/**
 * The envelope of the invoice-assistant OpenAPI: org and user numbers resolved from the shipped settings,
 * and an unknown service refused.
 */
class FpzsOpenApiEnvelopeTest {

    @Test
    void unknownServiceAnswers0001AndNumbersResolveToIds() throws Exception {
        Store.clear();
        // The path is relative and has no 002_common/ fallback, so this test needs the module
        // folder as its working directory.
        Store.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/main/resources/data/rim-settings.json")), StandardCharsets.UTF_8)));
        FpzsServiceOpenApiRequest request = new FpzsServiceOpenApiRequest();
        request.setReqOrgNumber("RIM_ORG_02");
        request.setReqUerNumber("rimuser");
        request.setReqService("NoSuchServiceOpenApiImpl");
        request.setReqMethod("query");

        CustomApiResult<Object> result = new FpzsOpenApiController().service(request);

        assertEquals("0001", result.getErrorCode());
        assertEquals("service error", result.getMessage());
        // RIM_ORG_02 and rimuser map to these ids through the settings just loaded, and the ids
        // are set even though the service was refused.
        assertEquals(100002L, request.getReqOrgId());
        assertEquals(200002L, request.getReqUserId());
    }
}
