/*
 * API entry point that recognizes, verifies and saves one uploaded invoice file. It checks fileUrl
 * and fileName and marks businessParam with noDealFlag. It then runs a RecognitionCheckTask
 * synchronously with source "api" and a random id, carrying orgId in customParam. A non-success
 * result becomes a MsgException. The singleton holds no state.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口上传发票文件：识别、查验并保存，参数 {fileUrl, fileName, orgId, businessParam}
 */
public class RecognitionCheckAPIService {

    private static final RecognitionCheckAPIService INSTANCE = new RecognitionCheckAPIService();

    public static RecognitionCheckAPIService getInstance() {
        return INSTANCE;
    }

    /**
     * @return 保存的发票；识别或查验失败时抛出 MsgException
     */
    public JSONArray execute(JSONObject param) {
        String fileUrl = param.getString("fileUrl");
        String fileName = param.getString("fileName");
        // Both fields are required, and an empty value throws PARAM_NULL before any work starts.
        if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("文件地址或文件名为空", "RecognitionCheckAPIService_0", "imc-rim-common"));
        }
        JSONObject businessParam = param.getJSONObject("businessParam");
        // Without businessParam, a new object is used. When one is given, the caller's own object
        // receives the flag.
        if (businessParam == null) {
            businessParam = new JSONObject();
        }
        // 接口调用不需要页面缓存处理
        businessParam.put("noDealFlag", "1");
        Map<String, Object> customParam = new HashMap<>(2);
        // orgId is passed on as given, even when it is null.
        customParam.put("orgId", param.get("orgId"));
        RecognitionCheckTask task = new RecognitionCheckTask(RequestContext.get(), "api", UUID.randomUUID(), businessParam,
                customParam, fileUrl, fileName);
        JSONObject result = task.execute();
        if (!ResultContant.isSuccess(result)) {
            // errcode and description fall back to FAIL and a localized "recognition failed"
            // message when they are empty.
            throw new MsgException(StringUtils.defaultIfEmpty(result.getString("errcode"), ErrorType.FAIL.getCode()),
                    StringUtils.defaultIfEmpty(result.getString("description"),
                            ResManager.loadKDString("文件识别失败", "RecognitionCheckAPIService_1", "imc-rim-common")));
        }
        JSONArray data = result.getJSONArray("data");
        // A success with no data gives an empty array, never null.
        return data == null ? new JSONArray() : data;
    }
}
