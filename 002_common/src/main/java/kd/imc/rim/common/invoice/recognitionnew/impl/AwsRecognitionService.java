/*
 * Recognizes invoice images through an AWS recognition HTTP service, reusing a stored result when
 * one exists. recognitionInvoice first tries getResultFromDb and calls getResultFromAws only when
 * that yields null. Both paths parse a JSON response with getRecoginitionData, which reads either
 * the domestic shape (data.recoginitionData) or the oversea shape (a data array merged by
 * mergeData). Each invoice then goes through setResultValue, and convertRecognition turns the
 * array into entities. The key "aws" + recogType from getServiceType is used both to read and to
 * save the raw response, so stored and fresh responses are parsed by the same code.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * aws识别接口
 */
public class AwsRecognitionService implements RecognitionService {
    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);
    /**
     * Connection timeout (3000 ms) and read timeout (60000 ms), both passed to
     * HttpUtil.postFormData.
     */
    private static final int connectionTimeout = 3 * 1000;
    private static final int readTimeout = 60 * 1000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        // 先从db中查询识别数据
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        // null from the DB path means no stored string, or a stored string with no usable data
        // array.
        if (recognitionResult == null) {
            // 无识别数据走接口
            recognitionResult = getResultFromAws(recognitionParam);
        }
        return recognitionResult;
    }

    /**
     * 从aws接口获取识别数据
     */
    private RecognitionResult getResultFromAws(RecognitionParam recognitionParam) {
        // Builds a form-data request from extMap and the file stream, and maps its failures to
        // MsgException.
        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        //deal body
        Map<String, Object> bodyMap = Maps.newHashMap();
        // String concatenation turns a missing eid or taxNo into the text "null" rather than
        // omitting the field.
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        bodyMap.put("recogType", recognitionParam.getRecogType());
        bodyMap.put("overseaAppCode", recognitionParam.getAppCode());
        try {
            String serviceType = getServiceType(recognitionParam);
            //deal header
            Map<String, String> headers = Maps.newHashMap();
            boolean overseaFlag = false;
            // A missing or non-numeric orgId makes Long.parseLong throw; the catch below turns
            // that into MsgException "0001".
            String token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            if (StringUtils.isNotEmpty(token)) {
                long start = System.currentTimeMillis();
                String url = AwsFpyService.newInstance().getUrl("pure_recognition", token);
                // The oversea endpoint is used only when appCode is non-empty and the
                // rim_recog_check config has is_oversea_recognition exactly "1". It swaps the url,
                // adds the client-platform header and sends templateId "1".
                if (StringUtils.isNotEmpty(recognitionParam.getAppCode())) {
                    //从配置中取是否走海外识别接口
                    Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
                    String isOverseaRecognition = configMap.get("is_oversea_recognition");
                    if ("1".equals(isOverseaRecognition)) {
                        logger.info("aws海外发票AI识别...");
                        headers.put("client-platform", "common");
                        url = AwsFpyService.newInstance().getUrl("msg_oversea_invoice_recognition", token);
                        overseaFlag = true;
                        bodyMap.put("templateId", "1");
                    }
                }
                ByteArrayInputStream fileInputStream = recognitionParam.getFileByteArrayInputStream();
                String fileName = recognitionParam.getFileName();
                // 重试次数
                int retryTimes = 1;
                for (int times = 1; times <= retryTimes; times++) {
                    logger.info("aws识别bodyMap:{}", bodyMap);
                    // The start time is appended as the t parameter, and the same start is used to
                    // measure the elapsed time passed to saveRecognition.
                    String result = HttpUtil.postFormData(url + "&t=" + start, AwsFpyService.newInstance().getProxy(), headers,
                            fileInputStream, fileName, bodyMap, connectionTimeout, readTimeout);
                    logger.info("aws识别接口返回结果{}：{}", times, result);
                    boolean reTry = false;
                    if (StringUtils.isNotEmpty(result)) {
                        //转换结果
                        JSONArray recognitionArray = getRecoginitionData(recognitionResult, result, overseaFlag);
                        if (recognitionArray == null) {
                            // When no array can be read, the result carries only the errcode and
                            // description copied from the response, and nothing is saved.
                            return recognitionResult;
                        }
                        boolean saveFlag = true;
                        for (int i = 0; i < recognitionArray.size(); i++) {
                            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
                            // 默认数据时不保存db
                            if ("1".equals(invoiceInfo.getString("defaultOther"))) {
                                saveFlag = false;
                                if (times < retryTimes) {
                                    // 重试
                                    reTry = true;
                                    throw new MsgException("0002", ResManager.loadKDString("aws识别异常", "AwsRecognitionService_0", "imc-rim-common"));
                                }
                            }
                            setResultValue(invoiceInfo);
                        }
                        if (reTry) {
                            continue;
                        }
                        if (saveFlag) {
                            // 保存识别结果
                            saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                        }
                        recognitionResult.setData(convertRecognition(recognitionArray));
                    }
                    // The loop ends after the first response; an empty response leaves data unset
                    // on the returned result.
                    break;
                }
            } else {
                //无token时返回空数据
                recognitionResult.setData(new ArrayList<Object>(1));
            }
        } catch (Throwable e) {
            logger.error("AwsRecognitionService exception:", e);
            // A MsgException is rethrown with its own code and message; any other throwable
            // becomes code "0001".
            if (e instanceof MsgException) {
                throw new MsgException(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
            }
            throw new MsgException("0001", ResManager.loadKDString("aws识别异常", "AwsRecognitionService_0", "imc-rim-common"));
        }
        return recognitionResult;
    }

    /**
     * 从db中获取识别数据
     */
    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        // Looks up the stored raw response under the same service type key used when saving.
        String serviceType = getServiceType(recognitionParam);
        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);
        if (StringUtils.isEmpty(resultStr)) {
            return null;
        }
        boolean overseaFlag = false;
        // Stored oversea responses are recognized by the absence of the text recoginitionData,
        // since only the domestic shape contains that key.
        if (!resultStr.contains("recoginitionData")) {
            overseaFlag = true;
        }
        JSONArray recognitionArray = getRecoginitionData(recognitionResult, resultStr, overseaFlag);
        if (recognitionArray == null) {
            return null;
        }
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            setResultValue(invoiceInfo);
        }
        recognitionResult.setData(convertRecognition(recognitionArray));
        return recognitionResult;
    }

    /**
     * 转换结果
     */
    private JSONArray getRecoginitionData(RecognitionResult recognitionResult, String resultStr, boolean overseaFlag) {
        // errcode and description are copied onto the result before the data shape is checked, so
        // callers see them even when null is returned. Errors while extracting the array are
        // logged and give null.
        if (StringUtils.isNotEmpty(resultStr)) {
            JSONObject recognitionJson = JSONObject.parseObject(resultStr);
            recognitionResult.setErrcode(recognitionJson.getString("errcode"));
            recognitionResult.setDescription(recognitionJson.getString("description"));
            try {
                if (overseaFlag) {
                    JSONArray data = recognitionJson.getJSONArray("data");
                    if (data == null) {
                        return null;
                    }
                    JSONArray mergeResult = new JSONArray();
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject overseaInfo = mergeData(data.getJSONObject(i));
                        // Every oversea entry is tagged with the oversea AWS type so that
                        // setResultValue maps it to its input invoice type.
                        overseaInfo.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getAwsType());
                        mergeResult.add(overseaInfo);
                    }
                    return mergeResult;
                } else {
                    JSONObject data = recognitionJson.getJSONObject("data");
                    if (data == null) {
                        return null;
                    }
                    // 取recoginitionData 数据
                    return data.getJSONArray("recoginitionData");
                }
            } catch (Exception e) {
                logger.info("getRecoginitionData exception:", e);
            }
        }
        return null;
    }


    /**
     * 合并header和detail数据
     */
    private JSONObject mergeData(JSONObject overseaInfo) {
        // Header values that are objects are flattened one level into the result; for example
        // header {"seller":{"name":"A"},"date":"d"} becomes {"name":"A","date":"d"}. A later key
        // overwrites an equal earlier one.
        JSONObject header = overseaInfo.getJSONObject("header");
        JSONObject invoiceInfo = new JSONObject();
        if (!header.isEmpty()) {
            for (String key : header.keySet()) {
                Object keyInfo = header.get(key);
                if (keyInfo instanceof JSONObject) {
                    invoiceInfo.putAll((JSONObject) keyInfo);
                } else {
                    invoiceInfo.put(key, keyInfo);
                }
            }
        }

        JSONObject detail = overseaInfo.getJSONObject("detail");
        if (!detail.isEmpty()) {
            JSONArray goodsInfo = detail.getJSONArray("detailOfGoodsOrServices");
            // Goods or service lines become "items", the key that convertRecognition uses for
            // details.
            invoiceInfo.put("items", goodsInfo);
            JSONArray taxSummaryInfo = detail.getJSONArray("detailOfTaxSummary");
            if (taxSummaryInfo != null && taxSummaryInfo.size() > 0) {
                // At most five tax summary rows are copied into numbered fields; seven rows give
                // taxType1 to taxType5 and the rest are dropped, while two rows give suffixes 1
                // and 2.
                int summaryCount = Math.min(taxSummaryInfo.size(), 5);
                for (int i = 0; i < summaryCount; i++) {
                    invoiceInfo.put("taxType" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxCategory"));
                    invoiceInfo.put("taxRate" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxRate"));
                    invoiceInfo.put("invoiceAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("netTaxableAmount"));
                    invoiceInfo.put("taxAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("tax"));
                }
            }
        }
        return invoiceInfo;
    }


    /**
     * 数据处理
     */
    private void setResultValue(JSONObject invoiceInfo) {
        //默认不返回下载连接和截图
        invoiceInfo.put("snapshotUrl", "");
        invoiceInfo.put("kdcloudUrl", "");
        invoiceInfo.put("downloadUrl", "");
        //awsType转成进项类型
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        invoiceInfo.put("invoiceType", invoiceType);
        //航空票，返回值赋值
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            JSONArray items = invoiceInfo.getJSONArray("items");
            if (items != null && items.size() > 0) {
                JSONObject firstOne = items.getJSONObject(0);
                invoiceInfo.put("seatGrade", firstOne.getString("seatGrade"));
                invoiceInfo.put("flightNum", firstOne.getString("flightNum"));
                invoiceInfo.put("seatGradeName", AirConvertService.convertSeatName(firstOne.getString("seatGrade")));
            }
        }
    }

    /**
     * aws结果转换成分布式识别结果
     */
    private List<Object> convertRecognition(JSONArray recognitionArray) {
        List<Object> entityList = Lists.newArrayList();
        // Converts each invoice into a recognition entity, naming "items" as the field that holds
        // the detail lines.
        ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray, "items");
        return entityList;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // For example recogType "1" gives "aws1", the key for both the DB lookup and
        // saveRecognition.
        return "aws" + recognitionParam.getRecogType();
    }

}
