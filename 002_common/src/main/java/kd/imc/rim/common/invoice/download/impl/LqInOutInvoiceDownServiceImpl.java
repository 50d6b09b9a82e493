/*
 * Fetches the result of an earlier bulk download batch from the remote service and stores its
 * invoices. invoiceDown picks the API and batch key by invoice type (customs payment, withholding
 * tax, or ordinary invoices), locks on the task record's id, and requests package 1. It maps the
 * returned processing result cljg onto the task's gov_status and download_errcode. For a
 * successful package, the sjl payload is Base64/GZip-decoded into a JSON array; for ordinary
 * invoices it is also passed to LqIncrementDownResultDealTask, then it is converted and written
 * through insertInputOutDataSyncLog, which adds to total_num. downSurplusInvoice repeats this for
 * packages 2 up to packagecount. The task record is saved once at the end of the locked block, or
 * restored to its previous gov_status and saved when an exception occurs.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.lang.StringUtils;

/*
 *@Description 账号全量下载服务
 **/
public class LqInOutInvoiceDownServiceImpl extends InvoiceDownService {
    private static final Log LOGGER = LogFactory.getLog(LqInOutInvoiceDownServiceImpl.class);


    public LqInOutInvoiceDownServiceImpl() {
        super();
        // dkType is the download type checked against the off switch in invoiceDown.
        dkType = "5";
    }


    @Override
    public JSONObject invoiceDown(DynamicObject dynamicObject, RequestContext requestContext, Long orgId, String taxNo) {
        JSONObject result = null;
        LOGGER.info("乐企-发票下载开始：{}，{}", taxNo, dynamicObject.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        String batchNo = dynamicObject.getString("taskno");
        String awsType = dynamicObject.getString("aws_invoice_type");

        JSONObject param = new JSONObject();
        // An empty task number returns a failure before any request or lock.
        if (StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("批次号为空", "LqInOutInvoiceDownServiceImpl_7", "imc-rim-common"));
        }
        // isGetUse is cleared for customs and withholding types, so only ordinary invoices are
        // handed to supUseDataResult.
        boolean isGetUse = true;
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            //海关缴款书
            param.put("api_type", "PLHGJKSXZSQFK");
            param.put("pclsh", batchNo);
            isGetUse = false;
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            //代扣代缴税票信息 PLZZSDKDJWSPZXZSQFK
            param.put("api_type", "PLZZSDKDJWSPZXZSQFK");
            param.put("kjywrsbh", taxNo);
            param.put("pclsh", batchNo);
            isGetUse = false;
        } else {
            // Ordinary invoices send the batch number as lsh, while the other two APIs send it as
            // pclsh.
            param.put("lsh", batchNo);
            param.put("api_type", "PLFPXZSQFK");
        }
        // The previous status is kept so that the catch block can restore it.
        String preStatus = dynamicObject.getString("gov_status");
        param.put("nsrsbh", taxNo);
        // Package numbering starts at 1; downSurplusInvoice later overwrites packageno in this
        // same object with 2 to n.
        param.put("packageno", "1");

        // The lock is keyed by the task record's id, so the same task is never fetched by two
        // callers at once.
        String lockkey = "rim.lqinoutCollectinvoicedata-" + dynamicObject.get("id");
        try (DLock lock = LockUtils.createDLockByMd5(lockkey, ResManager.loadKDString("下载乐企发票", "LqInOutInvoiceDownServiceImpl_5", "imc-rim-common"))) {
            if (lock.tryLock()) {
                result = invokeService(param);
                LOGGER.info("乐企-发票下载返回结果：{}", result);
                String inout = dynamicObject.getString("inout");
                if (ResultContant.isSuccess(result)) {
                    JSONObject data = result.getJSONObject("data");
                    // A success with no data node returns code 0201 and leaves this method before
                    // the record save below.
                    if (null == data) {
                        result = ResultContant.createJSONObject("0201",
                                ResManager.loadKDString("result data节点为空", "LqInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
                        setDescription(dynamicObject, result);
                        return result;
                    }
                    int totalPages;
                    // A missing packagecount makes getInteger return null, and unboxing it throws,
                    // so that case also lands in the catch and the task is treated as one package.
                    try {
                        totalPages = data.getInteger("packagecount");
                    } catch (Exception e) {
                        totalPages = 1;
                    }
                    // 默认状态、默认执行状态、默认发票数量
                    dynamicObject.set("gov_status", "8");
                    dynamicObject.set("download_errcode", "3");
                    dynamicObject.set("total_num", 0);
                    setDescription(dynamicObject, (String) null);

                    String cljg = data.getString("cljg");
                    if ("1".equals(cljg)) {
                        //成功
                        String sjl = data.getString("sjl");
                        // An empty payload gets the same status pair as an unfinished batch (cljg
                        // 2).
                        if (StringUtils.isEmpty(sjl)) {
                            dynamicObject.set("gov_status", "9");
                            dynamicObject.set("download_errcode", "4");
                        }
                        String dataResult = "";
                        try {
                            // A decode failure fails the download, so the task keeps its status
                            // and is fetched again.
                            dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                        } catch (Exception e) {
                            // This exception reaches the outer catch, which puts back the previous
                            // gov_status.
                            throw new KDBizException(String.format(ResManager.loadKDString("解密数据流失败：%1$s",
                                    "LqInOutInvoiceDownServiceImpl_8", "imc-rim-common"), e.getMessage()));
                        }
                        LOGGER.info("解密数据流：{}", dataResult);
                        // Empty decoded text stores nothing and also skips the remaining packages.
                        if (StringUtils.isNotEmpty(dataResult)) {
                            JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                            if (isGetUse) {
                                LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
                                dealTask.supUseDataResult(invoiceArray, awsType, taxNo);
                            }
                            // The result is replaced by a success object whose data holds the
                            // converted rows instead of the raw response.
                            result = ResultContant.createSuccessJSONObject();
                            JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray);
                            result.put("data", downData);
                            // The rows are written and total_num is raised only in memory; the
                            // task record itself is saved further down.
                            insertInputOutDataSyncLog(dynamicObject, result, inout);
                            // The remaining packages are fetched while this lock is still held.
                            downSurplusInvoice(dynamicObject, param, totalPages, taxNo, inout, isGetUse, invoiceType);
                        }
                    } else if ("2".equals(cljg)) {
                        //未完成
                        dynamicObject.set("gov_status", "9");
                        dynamicObject.set("download_errcode", "4");
                    } else if ("3".equals(cljg)) {
                        //失败
                        dynamicObject.set("gov_status", "7");
                        dynamicObject.set("download_errcode", "6");
                        result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("发票归集失败", "LqInOutInvoiceDownServiceImpl_6", "imc-rim-common"));
                    }

                } else {
                    setDescription(dynamicObject, result);
                    // Only this exact service description, meaning the batch serial number does
                    // not exist, marks the task 7/10. Other service failures keep the stored
                    // statuses and just record the description.
                    if(result != null && "批次流水号不存在".equals(result.getString("description"))){
                        dynamicObject.set("gov_status", "7");
                        dynamicObject.set("download_errcode", "10");
                    }
                }
                // Every branch that reaches here shares this single save of the task record.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } else {
                // When another caller holds the lock, a failure is returned and the record is not
                // touched.
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "LqInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
            }
        } catch (Exception e) {
            LOGGER.error("下载全量发票失败" + taxNo, e);
            // Only gov_status and the description are reset. Changes already made to
            // download_errcode and total_num are saved along with them.
            dynamicObject.set("gov_status", preStatus);
            setDescription(dynamicObject, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载全量发票失败", "LqInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
        }
        return result;
    }

    private JSONObject invokeService(JSONObject param) {
        return LqConvertUtil.invokeService(param);
    }

    @Override
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String downDataType) {
        JSONArray fullDataArray = dataJson.getJSONArray("data");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        // total_num starts from the value invoiceDown reset to 0, so after the last package it
        // holds the total row count across all packages.
        int totalNum = downLog.getInt("total_num");
        if (!CollectionUtils.isEmpty(fullDataArray)) {
            totalNum += fullDataArray.size();
            // Rows are stored with the fixed codes "5" and "3" together with the caller's inout
            // value.
            insertSyncInputOutDataAccount(fullDataArray, batchNo, "5", "3", orgId, downDataType, downLog);
        }
        // Only the in-memory record is updated here; invoiceDown saves it.
        downLog.set("total_num", totalNum);
    }

    private void downSurplusInvoice(DynamicObject dynamicObject, JSONObject paramJson, int page, String taxNo,
                                    String inout, boolean isGetUse, Long invoiceType) {
        // A single package needs no further requests.
        if (page <= 1) {
            return;
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        String awsType = dynamicObject.getString("aws_invoice_type");
        JSONObject result = null;
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            // This changes the caller's param object, and the package number is sent as an int
            // from here on.
            paramJson.put("packageno", currentPage);
            result = invokeService(paramJson);
            // Failed or empty packages are skipped without a retry, and they do not change the
            // task status set from package 1.
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                if (ObjectUtils.isEmpty(data)) {
                    continue;
                }
                String cljg = data.getString("cljg");
                // For later packages, any cljg other than 1 is ignored.
                if ("1".equals(cljg)) {
                    //成功
                    String sjl = data.getString("sjl");
                    String dataResult = "";
                    try {
                        // A decode failure propagates out of invoiceDown's catch, which restores
                        // the task's previous gov_status even though earlier packages were already
                        // written.
                        dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                    } catch (Exception e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("解密数据流失败：%1$s",
                                "LqInOutInvoiceDownServiceImpl_8", "imc-rim-common"), e.getMessage()));
                    }
                    LOGGER.info("解密数据流：{}", dataResult);
                    // An empty decoded package is skipped, and paging continues with the next
                    // package.
                    if (StringUtils.isNotEmpty(dataResult)) {
                        JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                        if (isGetUse) {
                            LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
                            dealTask.supUseDataResult(invoiceArray, awsType, taxNo);
                        }
                        JSONObject resultJson = ResultContant.createSuccessJSONObject();
                        JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray);
                        resultJson.put("data", downData);
                        insertInputOutDataSyncLog(dynamicObject, resultJson, inout);
                    }
                }
            }
        }
    }

}
