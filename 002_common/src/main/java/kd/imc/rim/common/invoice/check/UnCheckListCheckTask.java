/*
 * Checks one not-yet-verified invoice record and stores the outcome, and is meant to run on a
 * worker thread. call() copies the caller's request context into the thread, builds a CheckParam
 * from the record's fields and sends it to SimplyCheckService. On success, it enriches the
 * returned invoice data with fields from the record and saves it through an InvoiceSaveService
 * chosen by invoice type, then deletes or updates the record. On failure, it writes the error into
 * the record and increments its check count. All writes happen in one transaction that is rolled
 * back on any throwable, and the outcome is returned as a JSON object.
 */
package kd.imc.rim.common.invoice.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * @Description 新增未查验数据多线程查验
 */
public class UnCheckListCheckTask implements Callable<JSONObject> {

    private static final Log LOGGER = LogFactory.getLog(UnCheckListCheckTask.class);

    /**
     * The caller's request context, kept so call() can install it on the worker thread.
     */
    private RequestContext ctx;

    /**
     * The record being checked. After a successful check it is deleted or updated, and after a
     * failed check it is updated.
     */
    private DynamicObject unCheckObject;

    public UnCheckListCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
        this.ctx = ctx;
        this.unCheckObject = unCheckObject;
    }


    @Override
    public JSONObject call() throws Exception {
        // Must run first, because the later RequestContext.get() calls for the user id and the
        // fallback org id read this copied context.
        RequestContext.copyAndSet(ctx);
        // A null record returns code 0001 without calling the check service or touching the
        // database.
        if(null == unCheckObject){
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空", "UnCheckListCheckTask_0", "imc-rim-common"));
        }
        JSONObject result = new JSONObject();
        String invoiceCode = unCheckObject.getString("invoice_code");
        String invoiceNo = unCheckObject.getString("invoice_no");
        String serialNo = unCheckObject.getString("serial_no");
        Date invoiceDate = unCheckObject.getDate("invoice_date");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("invoice_type"));
        BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
        BigDecimal totalAmount = unCheckObject.getBigDecimal("total_amount");
        String checkCode = unCheckObject.getString("check_code");
        String collectType = unCheckObject.getString("collect_type");

        String userId = RequestContext.get().getUserId();

        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("org"));
        // When the record's org reads as 0, the org from the request context is used for the tax
        // number lookup, the check and the save.
        if(orgId == 0L){
            orgId = RequestContext.get().getOrgId();
        }
        LOGGER.info("发票号码：{} 发票代码：{} 调用查验接口.....", invoiceNo, invoiceCode);
        // For invoice types flagged by needReplaceAmountType, the amount sent for checking is the
        // total amount instead of the amount excluding tax.
        if(InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)){//不含税金额替换价税合计
            invoiceAmount = totalAmount;
        }
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);
        // The extra map carries the org id, the tax number resolved from that org, and the current
        // user id under the key eid.
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", orgId);
        // 查询纳税人识别号
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        LOGGER.info("发票号码：{} 发票代码：{} 查验结果 :{}", invoiceNo, invoiceCode, checkResult);
        // Both values default to empty strings. With a null check result, the code takes the
        // failure branch and writes "[]" as check_result, and the result object gets no errcode or
        // description.
        String errorCode = "";
        String description = "";
        if(checkResult != null){
            errorCode = checkResult.getErrcode();
            description = checkResult.getDescription();
            result.put("errcode",errorCode);
            result.put("description",description);
        }

        // The primary key is read before the transaction because the success path may delete the
        // record.
        Object pk = unCheckObject.getPkValue();
        //多线程执行此任务查验成功之后， 保存或更新为以查数据
        try (TXHandle h = TX.required()) {
            try{
                if(ErrorType.SUCCESS.getCode().equals(errorCode)){
                    Object invoiceEntity = checkResult.getData();
                    // Serializing and reparsing the data gives a mutable JSONObject, whatever type
                    // the check returned.
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                    String checkStatus = invoiceJson.getString("checkStatus");
                    // A missing checkStatus defaults to "1".
                    if(StringUtils.isEmpty(checkStatus)){
                        invoiceJson.put("checkStatus", "1");
                    }
                    // The record's own fields are put only after
                    // ConvertFieldUtil.getStandardInvoice has run, so those keys hold the record's
                    // values when the save starts.
                    ConvertFieldUtil.getStandardInvoice(invoiceJson);
                    invoiceJson.put("authenticateFlag",unCheckObject.get("authenticate_flag"));
                    invoiceJson.put("authenticateTime",unCheckObject.get("authenticate_time"));
                    invoiceJson.put("selectTime",unCheckObject.get("select_time"));
                    String taxPeriod = null;
                    // A tax period is sent as a yyyyMM string. When the record has none, the key
                    // is still put, with a null value.
                    if(null != unCheckObject.getDate("tax_period")){
                        taxPeriod = DateUtils.format(unCheckObject.getDate("tax_period"),"yyyyMM");
                    }
                    invoiceJson.put("taxPeriod",taxPeriod);
                    invoiceJson.put("deductionPurpose",unCheckObject.get("deduction_purpose"));
                    invoiceJson.put("notDeductibleType",unCheckObject.get("not_deductible_type"));
                    invoiceJson.put("effectiveTaxAmount",unCheckObject.get("effective_tax_amount"));
                    invoiceJson.put("manageStatus",unCheckObject.get("manage_status"));
                    invoiceJson.put("companySeal",unCheckObject.get("company_seal"));
                    invoiceJson.put("resource",unCheckObject.get("resource"));

                    // The record's invoice date replaces the checked one only when it is present
                    // and DateUtils.isTimeZero is false for it.
                    if(null != invoiceDate && !DateUtils.isTimeZero(invoiceDate)){
                        invoiceJson.put("invoiceDate", invoiceDate);
                    }

                    invoiceJson.put("collect_type", collectType);
                    //设定收票人
                    if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType)) {
                        invoiceJson.put("rim_user", getRimUser(userId));
                    }
                    invoiceJson.put("allowDeduction", "1");
                    // The save service is chosen from the invoice type in the checked data. If
                    // none exists, nothing is saved, but the data is still returned and the record
                    // is still deleted or updated.
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    if(service != null){
                        invoiceJson.put("override", "0");
                        invoiceJson.put("org_id",orgId);//添加组织
                        String invoice_detail_tag= unCheckObject.getString("invoice_detail_tag");
                        // The detail tag is a JSON object whose "file" part supplies the four file
                        // URLs. Its "detail" part contributes originalState only when that state
                        // is "1".
                        if (StringUtils.isNotEmpty(invoice_detail_tag)) {
                            JSONObject detailFile=JSONObject.parseObject(invoice_detail_tag);
                            JSONObject fileObjectJson=detailFile.getJSONObject("file");
                            JSONObject invoiceDetail = detailFile.getJSONObject("detail");
                            if (invoiceDetail != null) {
                                String originalState = invoiceDetail.getString("original_state");
                                if ("1".equals(originalState)) {
                                    invoiceJson.put("originalState", originalState);
                                }
                            }
                            invoiceJson.put("snapshotUrl", fileObjectJson.getString("snapshot_url"));
                            invoiceJson.put("imageUrl", fileObjectJson.getString("image_url"));
                            invoiceJson.put("pdfUrl", fileObjectJson.getString("pdf_url"));
                            invoiceJson.put("ofdUrl", fileObjectJson.getString("ofd_url"));
                        }

                        // needUserRelation is set to "0" when the resource is "税盘", when
                        // is_collectowner is off for the org, or when collectowner_config does not
                        // hit value "3". Only when the parameter is on and the value is hit does
                        // the old serial number go in, leaving notSetUserRelationIfExist to
                        // decide.
                        if ("税盘".equals(unCheckObject.get("resource"))) {
                            invoiceJson.put("needUserRelation", "0");//税盘不设置用户关系
                        } else {
                            //收票人数据规则特殊化处理
                            boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId,"is_collectowner");
                            if(isCollectOwner){
                                boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "3");
                                if(!isHit){
                                    invoiceJson.put("needUserRelation", "0");
                                }else{
                                    invoiceJson.put("oldSerialNo",serialNo);
                                    InvoiceSaveService.notSetUserRelationIfExist(invoiceJson);
                                }
                            }else{
                                invoiceJson.put("needUserRelation", "0");
                            }
                        }

                        service.save(invoiceJson);

                        // The sale-list flag is read after service.save, and attachment relations
                        // are handled only when it is "1" at that point.
                        String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                        if ("1".equals(isSaleListInvoice)) {
                            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                        }
                    }
                    result.put("data", invoiceJson);
                    String expense_status = unCheckObject.getString("expense_status");
                    // The record is deleted when its expense_status is empty or "1". Otherwise,
                    // for example with expense_status "2" or a null key, it is kept, marked
                    // checked and saved with the success code as check_result.
                    if(pk != null &&(StringUtils.isEmpty(expense_status) || "1".equals(expense_status)))
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"), new Object[]{pk});
                    else {
                        unCheckObject.set("check_status", "1");
                        unCheckObject.set("check_time", new Date());
                        unCheckObject.set("check_result", result.getString("errcode"));
                        unCheckObject.set("update_time", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
                        LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验成功更新未查验表状态..");
                    }
                }else {
                    // On failure, check_status is left unchanged and check_times increases by one,
                    // for example from 2 to 3. check_result becomes "[code]description".
                    unCheckObject.set("check_time", new Date());
                    unCheckObject.set("check_result", String.format("[%s]%s", errorCode, description));
                    unCheckObject.set("update_time", new Date());
                    unCheckObject.set("check_times", unCheckObject.getInt("check_times") + 1);
                    SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
                    LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验不成功更新未查验表状态.." + unCheckObject.get("resource"));
                }

            }catch (Throwable ex){
                // Any throwable, including a NumberFormatException from getRimUser, rolls back
                // this task's writes and returns code 0002 with the message instead of the partly
                // filled result.
                h.markRollback();
                LOGGER.info("发票查验失败：{}-{},{}", invoiceCode, invoiceNo, ex.getMessage());
                return ResultContant.createJSONObject("0002", String.format(ResManager.loadKDString("查验失败：%1$s", "UnCheckListCheckTask_1", "imc-rim-common"), ex.getMessage()));
            }
        }
        return result;
    }


    /**
     * Returns 0 for an empty user id. Otherwise it parses the id as a long, which throws on text
     * that is not a number.
     */
    private Long getRimUser(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return 0L;
    }
        return Long.parseLong(userId);
    }



}
