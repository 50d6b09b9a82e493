/*
 * Serves as the base for channel downloaders: a subclass sets dkType and implements invoiceDown,
 * and the shared methods fetch through the deduction service chosen by that channel. They also
 * convert channel data and write it as input-table rows. Every write path ends in saveInputTable,
 * which saves the rows and, for status 1 with inout 1, also passes the same invoices to
 * DeductInvoiceOperateService.saveDownInvoices. The log helpers build, describe and count
 * rim_down_log records, but leave saving the log to the caller.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票下载：按下载日志向通道取发票，写入进项表 rim_input_table（status 1 为已存入发票台账，进项发票同时存入 rim_invoice），
 * 日志的 total_num 为下载张数
 */
public abstract class InvoiceDownService {

    /**
     * Channel code set by the subclass constructor. It selects the deduction service in
     * downLoadInvoices and is the source written by insertInputOutDataSyncLog. checkOffFlag takes
     * its own dkType parameter, which shadows this field.
     */
    protected String dkType;

    /**
     * The shown implementation downloads the batch described by downLog, updates and saves that
     * log, and returns the raw channel result.
     */
    public abstract JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo);

    /**
     * 按通道下载已申请批次的全量发票
     */
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // The factory is called afresh on every download with this instance's channel code and the
        // org.
        return DeductServiceFactory.newInstanceForDeduct(dkType, orgId).downFullInvoice(bodyParam);
    }

    /**
     * dataJson.data 中的发票存入进项表和发票台账，并累加日志的下载张数
     */
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String downDataType) {
        JSONArray invoices = dataJson.getJSONArray("data");
        if (invoices != null) {
            // Rows go in with source dkType, data type 3 and, through
            // insertSyncInputOutDataAccount, status 1, so invoices with inout 1 also reach the
            // invoice ledger.
            insertSyncInputOutDataAccount(invoices, downLog.getString("batch_no"), dkType, "3",
                    DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")), downDataType, downLog);
            // total_num is added to, not replaced: a log at 100 that receives 40 more becomes 140.
            // When there is no data array the count is unchanged, and the log itself is not saved
            // here.
            downLog.set("total_num", downLog.getInt("total_num") + invoices.size());
        }
    }

    /**
     * 纳税人（rim_taxpayer_config.down_off）关闭了该通道的下载
     */
    public boolean checkOffFlag(String dkType, String taxNo) {
        DynamicObject config = QueryServiceHelper.queryOne("rim_taxpayer_config", "down_off", new QFilter[]{new QFilter("tax_no", "=", taxNo)});
        // The check is true only when a config row exists for the tax number and its down_off
        // values, as parsed by getMultiValues, contain the given code. A taxpayer with no config
        // is therefore never blocked.
        return config != null && CommonUtils.getMultiValues(config.getString("down_off")).contains(dkType);
    }

    public String getDownBatchNo() {
        // Each call gives a fresh value, and that batch number is what links a log to its
        // input-table rows.
        return UUID.randomUUID();
    }

    /**
     * 不经申请直接下载（如表头）的下载日志，状态为已下载
     */
    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, int totalNum, String inout, Long invoiceType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        Date now = new Date();
        log.set("batch_no", batchNo);
        log.set("taskno", taskNo);
        log.set("org", orgId);
        log.set("tax_no", taxNo);
        log.set("total_num", totalNum);
        log.set("success_num", 0);
        log.set("inout", inout);
        log.set("invoice_type", invoiceType);
        log.set("aws_invoice_type", InputInvoiceTypeEnum.getAwsType(invoiceType));
        // These are the same values NewEtaxDownServiceImpl sets after a successful download.
        // success_num starts at 0 so that updateSuccessStatus can raise it.
        log.set("gov_status", "8");
        log.set("download_errcode", "3");
        log.set("apply_date", now);
        log.set("modifytime", now);
        return log;
    }

    /**
     * 表头发票存入进项表和发票台账，早于下载设置开始日期的不存
     */
    public void insertHeaderSyncAccount(DynamicObject syncLog, Date beginDate, JSONArray invoices) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            Date invoiceDate = invoices.getJSONObject(i).getDate("invoiceDate");
            // An invoice is kept when no begin date is set or when the invoice has no date. Only a
            // dated invoice strictly earlier than beginDate is dropped, so one dated on beginDate
            // itself is kept.
            if (beginDate == null || invoiceDate == null || !invoiceDate.before(beginDate)) {
                kept.add(invoices.get(i));
            }
        }
        // Header invoices are written with source 5, data type 2 and inout 1, so with status 1
        // they always go on to the ledger too.
        insertSyncInputOutDataAccount(kept, syncLog.getString("batch_no"), "5", "2",
                DynamicObjectUtil.getDynamicObjectLongValue(syncLog.get("org")), "1", syncLog);
    }

    public void setDescription(DynamicObject downLog, JSONObject result) {
        // A null result clears the description. Otherwise the description reads
        // [errcode]description; for example, errcode E1 with description busy gives [E1]busy.
        setDescription(downLog, result == null ? null : "[" + result.getString("errcode") + "]" + result.getString("description"));
    }

    public void setDescription(DynamicObject downLog, String description) {
        // The text is cut to at most 255 characters. StringUtils.left returns null for null, so
        // passing null clears the field.
        downLog.set("description", StringUtils.left(description, 255));
    }

    public void insertSyncInputOutDataAccount(JSONArray invoices, String batchNo, String source, String dataType, Long orgId, String downDataType) {
        // With no log given, the overload below takes the tax number from the org.
        insertSyncInputOutDataAccount(invoices, batchNo, source, dataType, orgId, downDataType, null);
    }

    /**
     * 发票存入进项表（已入台账），进项发票同时存入发票台账
     *
     * @param source   数据来源
     * @param dataType 数据类型：1未勾选初始化 2表头 3进销项全量
     */
    public void insertSyncInputOutDataAccount(JSONArray invoices, String batchNo, String source, String dataType, Long orgId,
                                              String downDataType, DynamicObject downLog) {
        // The tax number comes from the log when one is given, otherwise from the org's tax
        // number.
        String taxNo = downLog == null ? TenantUtils.getTaxNoByOrgId(orgId) : downLog.getString("tax_no");
        // Status is fixed to 1 on this path, so every row written here counts toward
        // updateSuccessStatus.
        saveInputTable(invoices, batchNo, source, dataType, "1", orgId, downDataType, taxNo);
    }

    /**
     * 写进项表；status 为 1 的进项发票同时存入发票台账，其他状态的留待相应处理
     */
    protected void saveInputTable(JSONArray invoices, String batchNo, String source, String dataType, String status, Long orgId,
                                  String inout, String taxNo) {
        List<DynamicObject> rows = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_input_table");
            // Invoice fields are copied first, so the fixed columns set after this line overwrite
            // any value copyFields put in them.
            DeductInvoiceOperateService.copyFields(invoices.getJSONObject(i), row);
            row.set("batch_no", batchNo);
            row.set("source", source);
            row.set("data_type", dataType);
            row.set("status", status);
            row.set("org", orgId);
            row.set("inout", inout);
            row.set("tax_no", taxNo);
            row.set("createtime", new Date());
            rows.add(row);
        }
        // All rows of the call are saved in one batch before the ledger step runs.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Only rows with status 1 and inout 1 continue to the invoice ledger; any other
        // combination stays in the input table only.
        if ("1".equals(status) && "1".equals(inout)) {
            new DeductInvoiceOperateService().saveDownInvoices(invoices, orgId);
        }
    }

    /**
     * 乐企发票转为发票主信息：海关缴款书、代扣代缴按日志的类型，其他按每行的 fplx（数电纸票的 fplx 即类型）
     */
    public JSONArray convertLqInvoice(Long invoiceType, String awsType, JSONArray invoices) {
        // For customs payment slips and withholding, the log's channel type overrides each row's
        // fplx.
        boolean byLog = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);
        JSONArray result = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject lqInvoice = invoices.getJSONObject(i);
            String fplx = lqInvoice.getString("fplx");
            // The log type is used when byLog is set or fplx is empty. Otherwise fplx is kept as
            // is when isElectricPaper accepts it, and in every other case it is mapped through
            // getAwsTypeByLqType.
            String type = byLog || StringUtils.isEmpty(fplx) ? awsType
                    : InvoiceDownloadConstant.isElectricPaper(fplx) ? fplx : InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
            JSONObject invoice = LqConvertUtil.convertInvoiceMainInfo(lqInvoice, type);
            // Every converted invoice is tagged with downResource inputOut.
            invoice.put("downResource", "inputOut");
            result.add(invoice);
        }
        return result;
    }
}
