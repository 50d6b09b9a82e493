/*
 * Recognizes invoices in a file, given as bytes or fetched from a url, then passes the recognized
 * data to a helper that checks and stores them. The shared instance holds no per-call state. Each
 * call reads the org and the user from the current request context and builds a recognition
 * parameter. It goes on to checkAndSave only when recognition returns the success code with
 * non-empty data. Message exceptions and file read failures are returned as error JSON rather than
 * thrown.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票文件识别（发票云）、查验、入库
 */
public class RecognitionCheckService {

    private static final Log logger = LogFactory.getLog(RecognitionCheckService.class);

    private static final RecognitionCheckService INSTANCE = new RecognitionCheckService();

    public static RecognitionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * @param fileContent 文件内容，为空时按 url 读取
     * @param businessParam 入库的业务参数，appCode 有值时走海外发票识别
     */
    public JSONObject recognitionCheckInvoice(String url, String fileName, byte[] fileContent, JSONObject businessParam) {
        try {
            // Bytes passed in take priority, and the url is read only when fileContent is null. An
            // empty array is still used as it is.
            byte[] content = fileContent != null ? fileContent : RecognitionCheckHelper.getFileContent(url);
            long orgId = RequestContext.get().getOrgId();
            // The map carries the org id, the tax number looked up for that org, and the current
            // user id under "eid" into recognition.
            Map<String, Object> extMap = new HashMap<>(4);
            extMap.put("orgId", orgId);
            extMap.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
            extMap.put("eid", RequestContext.get().getUserId());
            RecognitionParam param = new RecognitionParam(content, fileName, extMap);
            // The appCode is set only when business parameters are given. Otherwise the parameter
            // keeps its default.
            if (businessParam != null) {
                param.setAppCode(businessParam.getString("appCode"));
            }
            RecognitionResult result = RecognitionService.newInstance().recognitionInvoice(param);
            // A non-success code, null data and an empty data list all count as "nothing
            // recognized".
            if (!ErrorType.SUCCESS.getCode().equals(result.getErrcode()) || result.getData() == null || result.getData().isEmpty()) {
                // An empty error code from recognition falls back to the FAIL code. An empty
                // description falls back to the localized "no invoice recognized" text.
                return ResultContant.createJSONObject(StringUtils.defaultIfEmpty(result.getErrcode(), ErrorType.FAIL.getCode()),
                        StringUtils.defaultIfEmpty(result.getDescription(),
                                ResManager.loadKDString("未识别到发票", "RecognitionCheckService_0", "imc-rim-common")));
            }
            // The helper gets the recognized data, the org and the business parameters, plus file
            // urls built from the original url and file name.
            return new RecognitionCheckHelper().checkAndSave(result.getData(), orgId, businessParam,
                    RecognitionCheckHelper.getFileUrls(url, fileName));
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (IOException e) {
            // The url is written only to the log, and the caller gets a generic read-failure
            // message.
            logger.error("读取文件失败" + url, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("读取文件失败", "RecognitionCheckService_1", "imc-rim-common"));
        }
    }
}
