/*
 * Downloads the initial unchecked-invoice data for an applied batch, sending the log's taskno as
 * pclsh. invoiceDown locks per tax number, fetches package 1 and maps the returned cljg onto the
 * log's gov_status and download_errcode. When the batch is ready, every package is decoded and its
 * records are converted and inserted through insertSyncInputOutDataAccount, with the converted
 * records counted in total_num. Each path that runs under the lock ends by saving the log,
 * including the exception path.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 乐企未勾选发票初始化数据下载
 */
public class LqInputInvoiceInitDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(LqInputInvoiceInitDownServiceImpl.class);

    public LqInputInvoiceInitDownServiceImpl() {
        // dkType is passed with the tax number to checkOffFlag; when that reports the download as
        // switched off, invoiceDown returns a failure without calling the API.
        this.dkType = "5";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("下载乐企进项抵扣发票表头{}-{}", taxNo, downLog.get("batch_no"));
        if (checkOffFlag(this.dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInputInvoiceInitDownServiceImpl_0", "imc-rim-common", new Object[0]));
        }
        JSONObject param = new JSONObject();
        // The lock key includes the tax number, so runs for different tax numbers do not block
        // each other, while a second run for the same one is skipped.
        String key = "rim.lqInputInitdowncollectinvoicedata-" + taxNo;
        param.put("pclsh", downLog.getString("taskno"));
        param.put("nsrsbh", taxNo);
        param.put("kjywrsbh", taxNo);
        param.put("api_type", "WGXSJCSHQDXZSQFKDKGX");
        // Package 1 is always requested first; its response carries packagecount for the rest.
        param.put("packageno", "1");

        // Starts as success, so when tryLock fails the method returns success without changing or
        // saving the log.
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            try (DLock lock = LockUtils.createDLockByMd5(key, "LqInputInvoiceInitDownServiceImpl.lock")) {
                if (lock.tryLock()) {
                    resultJson = downLoadInvoices(param, orgId);
                    if (ResultContant.isSuccess(resultJson)) {
                        JSONObject data = resultJson.getJSONObject("data");
                        int packagecount = data.getIntValue("packagecount");
                        String status = data.getString("cljg");
                        // 1-成功，2-处理中，其他-失败
                        if ("1".equals(status)) {
                            // total_num is reset before the first package because
                            // insertInputOutDataSyncLog adds to it; kept records of 50 and 20 in
                            // two packages leave 70.
                            downLog.set("total_num", 0);
                            // Status 8 is set before decoding, so a decode failure, which sets 7
                            // and throws, replaces it before the exception path saves the log.
                            downLog.set("gov_status", "8");
                            downLog.set("download_errcode", "3");
                            this.insertInputOutDataSyncLog(downLog, data, "1");
                            downSurplusInvoice(downLog, param, packagecount, orgId);
                            this.setDescription(downLog, (String) null);
                        } else if ("2".equals(status)) {
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                            this.setDescription(downLog, (String) null);
                        } else {
                            downLog.set("gov_status", "7");
                            downLog.set("download_errcode", "7");
                            resultJson = ResultContant.createJSONObject("0202",
                                    ResManager.loadKDString("处理失败", "LqInputInvoiceInitDownServiceImpl_1", "imc-rim-common", new Object[0]));
                            this.setDescription(downLog, resultJson);
                        }
                    } else if (resultJson != null && !"6910".equals(resultJson.getString("errcode"))
                            && !ErrorType.STATUS_TIMEOUT.getCode().equals(resultJson.getString("errcode"))
                            && !"6999".equals(resultJson.getString("errcode"))) {
                        // Reached when the call failed with an errcode other than 6910, 6999 or
                        // the timeout code; those three, and a null result, go to the else branch,
                        // which only sets download_errcode 5 and leaves gov_status as it was.
                        downLog.set("gov_status", "7");
                        downLog.set("download_errcode", "7");
                        this.setDescription(downLog, resultJson);
                    } else {
                        downLog.set("download_errcode", "5");
                        this.setDescription(downLog, resultJson);
                    }
                    // One save covers every outcome reached under the lock.
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                }

            }
        } catch (Exception e) {
            LOGGER.error("下载初始化发票数据失败" + taxNo, e);
            // Exceptions from decoding, API calls or saving arrive here; the saved log keeps
            // whatever gov_status was set before the throw, such as 7 after a decode failure.
            this.setDescription(downLog, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载初始化发票数据失败", "LqInputInvoiceInitDownServiceImpl_2", "imc-rim-common", new Object[0]));
        }
        return resultJson;
    }

    private void downSurplusInvoice(DynamicObject syncLog, JSONObject paramJson, int page, Long orgId) {
        // A packagecount of 0 or 1 means package 1 already held everything.
        if (page <= 1) {
            return;
        }
        JSONObject result = null;
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            // paramJson is the object invoiceDown built, so packageno is overwritten in place; a
            // packagecount of 3 fetches packages 2 and 3.
            paramJson.put("packageno", currentPage);
            result = downLoadInvoices(paramJson, orgId);
            // A failed package is skipped without touching the log, so total_num counts only
            // packages that succeeded.
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                this.insertInputOutDataSyncLog(syncLog, data, "1");
            }
        }
    }

    @Override
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String downDataType) {
        String sjl = dataJson.getString("sjl");
        String dataResult = "";
        try {
            // A payload that fails to decode fails the log, so the init data is applied again.
            dataResult = CompressHelper.decodeBase64AndGZip(sjl);
        } catch (Exception e) {
            downLog.set("gov_status", "7");
            downLog.set("download_errcode", "7");
            throw new KDBizException(String.format(ResManager.loadKDString("解密数据流失败：%1$s",
                    "LqInputInvoiceInitDownServiceImpl_3", "imc-rim-common", new Object[0]), e.getMessage()));
        }
        LOGGER.info("解密数据流：{}", dataResult);

        String batchNo = downLog.getString("batch_no");
        JSONArray dataArray = null;
        // An empty decoded string leaves total_num unchanged and is only logged.
        if (StringUtils.isNotEmpty(dataResult)) {
            dataArray = JSONArray.parseArray(dataResult);
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
            int totalNum = downLog.getInt("total_num");
            if (!CollectionUtils.isEmpty(dataArray)) {
                dataArray = convertInvoiceList(dataArray, invoiceType);
                // The count uses the converted list, so records dropped by convertInvoiceList are
                // not counted.
                totalNum += dataArray.size();
                insertSyncInputOutDataAccount(dataArray, batchNo, "2", "1", orgId, downDataType);
            }
            // Written even when the array is empty, so the running total from earlier packages is
            // kept.
            downLog.set("total_num", totalNum);
        } else {
            LOGGER.info("{}-{}解析数据流失败", batchNo, downLog.get("taskno"));
        }
    }

    private JSONArray convertInvoiceList(JSONArray dataArray, Long invoiceType) {
        JSONArray invoiceList = new JSONArray();
        JSONObject invoice = null;
        JSONObject newJson = null;
        for (int i = 0; i < dataArray.size(); i++) {
            invoice = dataArray.getJSONObject(i);
            String invoiceTypeAws = "";
            // The log's invoice_type decides first: for the HGJKS and WITHHOLDING codes every
            // record takes that type; otherwise each record's fplx is used, kept as it is for
            // electric-paper types and mapped through getAwsTypeByLqType for the rest.
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoiceTypeAws = InputInvoiceTypeEnum.HGJKS.getAwsType();
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                invoiceTypeAws = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
            } else {
                String fplx = invoice.getString("fplx");
                if (InvoiceDownloadConstant.isElectricPaper(fplx)) {
                    invoiceTypeAws = fplx;
                } else {
                    invoiceTypeAws = InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
                }
            }
            // Records whose type maps to an empty value are dropped instead of failing the batch.
            if (StringUtils.isNotEmpty(invoiceTypeAws)) {
                newJson = LqConvertUtil.convertInvoiceMainInfo(invoice, invoiceTypeAws);
                newJson.put("authenticateFlag", "0");
                newJson.put("downResource", "inputInit");
                invoiceList.add(newJson);
            }
        }
        return invoiceList;
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // Package 1 and every later package both go through this call to DeductApiService.
        return LqConvertUtil.invokeService(bodyParam, "DeductApiService");
    }
}
