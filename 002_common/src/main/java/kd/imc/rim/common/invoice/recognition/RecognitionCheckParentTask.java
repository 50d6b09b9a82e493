/*
 * Base for recognition tasks that run on an executor (call just runs execute) and record the
 * outcome of recognising one uploaded file in a cache keyed by page id. newInstance picks the
 * remote or local subclass from the same constructor values. dealSuccess tags recognised invoices
 * with class codes in rim_invoice and caches failed items and a refresh flag. It hands results to
 * FpzsMainService for the fpzs source or caches them under the MD5 of the file url otherwise, then
 * marks the url as success or fail. The per-page status and failure-cause maps are read, changed
 * and written back under a DLock so tasks for one page don't overwrite each other's entries.
 */
package kd.imc.rim.common.invoice.recognition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckRemoteTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.lang3.tuple.Pair;

public abstract class RecognitionCheckParentTask implements Callable<JSONObject> {

    protected static final Log logger = LogFactory.getLog(RecognitionCheckParentTask.class);
    /**
     * 1800 (60 × 30), the lifetime given to every cache entry this class writes; it is reset each
     * time a page's map is written back.
     */
    protected static final int cache_time_out = 60 * 30;
    protected JSONObject businessParam;
    protected Map<String, Object> customParam;
    // 图片路径
    protected String url;
    /**
     * 文件名
     */
    protected String fileName;
    /**
     * 前端回写用的唯一key
     */
    protected String pageId;

    /**
     * 调用端来源
     */
    protected String source;

    /**
     * 请求线程的 RequestContext
     */
    protected RequestContext ctx;

    /**
     * Per-url values kept in the page status map; dealSuccess writes success or fail, and
     * cacheFile stores whatever operate string it receives.
     */
    public static final String waiting = "waiting";
    public static final String success = "success";
    public static final String fail = "fail";

    public RecognitionCheckParentTask(RequestContext ctx, String source, String pageId, JSONObject businessParam, Map<String, Object> customParam, String url, String fileName) {
        this.businessParam = businessParam;
        this.customParam = customParam;
        this.url = url;
        this.fileName = fileName;
        this.pageId = pageId;
        this.source = source;
        this.ctx = ctx;
    }

    /**
     * 根据是否多租户创建对应的任务
     *
     * @param isMultiTenant 是否多租户
     * @return 识别任务
     */
    public RecognitionCheckParentTask newInstance(boolean isMultiTenant) {

        // Both branches pass this task's own fields, so the new task repeats this one's request
        // and only the subclass differs.
        if (isMultiTenant) {
            return new RecognitionCheckRemoteTask(ctx, source, pageId, businessParam, customParam, url, fileName);
        } else {
            return new RecognitionCheckTask(ctx, source, pageId, businessParam, customParam, url, fileName);
        }

    }
    /**
     * 执行方法
     *
     * @return 执行结果
     */
    public abstract JSONObject execute();

    /**
     * 处理识别结果
     *
     * @param invoiceResult 识别结果
     * @param pageId 页面标识
     */
    public void dealSuccess(JSONObject invoiceResult, String pageId) {
        // On a failed result the else branch counts the url as failed and stores the result's
        // description as the cause.
        if (ResultContant.isSuccess(invoiceResult)) {
            JSONArray invoiceArray = invoiceResult.getJSONArray("data");
            // 发票分类
            classOfInvoice(invoiceArray);
            JSONArray failInvoiceArray = invoiceResult.getJSONArray("failData");
            JSONArray attachArray = invoiceResult.getJSONArray("attach");
            if (!CollectionUtils.isEmpty(failInvoiceArray)) {
                CacheHelper.put(pageId + "failResult", failInvoiceArray.toJSONString(),
                    cache_time_out);
            }
            // The file counts as failed only when both data and attach are missing; for example, a
            // result with attach but no data still sets the refresh flag and counts as success.
            if (invoiceArray == null && attachArray == null) {
                //将该文件记录失败
                saveCacheFile(pageId, url, fail);
            } else {
                //标记页面需要刷新，通知前端扫描件已处理完成
                CacheHelper.put(pageId + "refresh", "1", cache_time_out);
                // For the fpzs source, results go through FpzsMainService, and a repeat flag is
                // cached when it reports true; other sources cache the raw array under the url's
                // MD5 for queryCacheFileResult.
                if ("fpzs".equals(source)) {
                    Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(pageId, customParam,
                        invoiceArray, attachArray);
                    if (cachePair.getRight()) {
                        CacheHelper.put(pageId + "scannerProcessRepeat", cachePair.getRight() + "",
                            cache_time_out);
                    }
                } else {
                    // invoiceArray may be null here when only attachments came back; that removes
                    // any earlier cached result for this url.
                    saveCacheFileResult(url, invoiceArray);
                }
                //将图片标识添加到集合中。SUCCESS
                saveCacheFile(pageId, url, success);
            }
        } else {
            //如果识别失败都算一张。在此处进行计数。
            saveCacheFile(pageId, url, fail);
            // The cause goes to the separate scaner_cause_ map and is written only when
            // description is non-empty.
            saveCacheCause(pageId, url, fail, invoiceResult.getString("description"));
        }
    }

    /**
     * 对发票进行分类设置
     * @param invoiceArray 发票列表
     */
    public static void classOfInvoice(JSONArray invoiceArray) {

        if (invoiceArray == null) {
            return;
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            Long invoiceType = invoice.getLong("invoiceType");
            //不需要类别的跳过。
            if (!InputInvoiceTypeEnum.needClassOfInvoice(invoiceType)) {
                continue;
            }
            //电信类 判断
            boolean telFlag = telType(invoice);
            //幼儿园类
            boolean childFlag = childType(invoice);

            // Both checks run for each eligible invoice; for example, an ORDINARY_ELECTRON invoice
            // with one goods line containing 增值电信服务 and another containing 保教费 gets classes
            // "11","9", while one with only the telecom line gets "9".
            if (telFlag && childFlag) {
                setInvoiceClass(invoice, "11", "9");
            } else if (telFlag) {
                // 如果明细有电信字样
                setInvoiceClass(invoice, "9");
            } else if (childFlag) {
                //幼儿园费用
                setInvoiceClass(invoice, "11");
            }

        }

    }

    /**
     * 判断是否为幼儿园费用：非税发票开票方名称包含“幼儿园”，或普通发票明细商品名称包含“保教费”
     *
     * @param invoice 发票信息
     * @return boolean
     */
    protected static boolean childType(JSONObject invoice) {
        boolean flag = false;
        Long invoiceType = invoice.getLong("invoiceType");
        // The financial type is judged by the issuer name, the four ordinary types by their goods
        // lines, and every other type returns false.
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            // 非税发票
            String invoicingPartyName = invoice.getString("invoicingPartyName");
            if (StringUtils.isNotEmpty(invoicingPartyName) && invoicingPartyName.contains("幼儿园")) {
                flag = true;
            }
        } else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            JSONArray items = invoice.getJSONArray("items");
            // A missing items array counts as not a kindergarten fee.
            if (items == null) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String goodName = item.getString("goodsName");
                if (StringUtils.isNotEmpty(goodName) && goodName.contains("保教费")) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 判断是否电信话费发票：
     * 指定发票类型中，任一明细的货物名称包含电信关键字即判定为电信话费发票
     *
     * @param invoice 增值税发票
     * @return boolean
     */
    protected static boolean telType(JSONObject invoice) {
        Long invoiceType = invoice.getLong("invoiceType");
        boolean telFlag = false;
        // Eight types are checked; any other type returns false without looking at items.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            JSONArray items = invoice.getJSONArray("items");
            if (items == null) {
                return false;
            }
            boolean flag = false;
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String goodName = item.getString("goodsName");
                if (StringUtils.isEmpty(goodName)) {
                    // 去下一个
                    continue;
                }
                // Substring match, so a name containing 基础电信服务 already hits the shorter 电信服务
                // entry; the first hit sets both flags and ends both loops.
                for (String s : telGoodNames) {
                    if (goodName.contains(s)) {
                        telFlag = true;
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }
        }

        return telFlag;
    }

    /**
     * Keyword list for telType, filled once by an instance initializer of an anonymous ArrayList
     * subclass.
     */
    protected final static List<String> telGoodNames = new ArrayList<String>(12){

        protected static final long serialVersionUID = 2608083843312492007L;

        {
        add("电信服务");
        add("基础电信服务");
        add("语音通话服务");
        add("出租或出售网络元素");
        add("增值电信服务");
            add("短信和彩信服务");
            add("电子数据和信息的传输及应用服务");
            add("互联网接入服务");
            add("广播电视信号传输服务");
            add("卫星电视信号落地转接服务");
            add("其他增值电信服务");

    }};


    /**
     * 将分类信息记录到发票的 ext_info 和多选基础资料 mul_class 中
     * @param invoice 单张发票详情（即单条扫描结果）
     * @param classType 分类值
     */
    protected static void setInvoiceClass(JSONObject invoice, String... classType) {
        // Loads the rim_invoice row for the mainId on the recognised invoice; if no row matches,
        // nothing is recorded.
        Long mainId = invoice.getLong("mainId");
        //标识记录信息
        DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", "id, mul_class, ext_info",
            new QFilter[] {new QFilter("id", "=", mainId)});
        if (invoiceObject != null) {
            // Codes are joined in the given order; for example, ("11", "9") is stored as "11,9"
            // under sys_mulclass in ext_info.
            String mulClassStr = String.join(",", classType);
            String extInfo = invoiceObject.getString("ext_info");
            JSONObject extObject = new JSONObject();
            if (StringUtils.isNotEmpty(extInfo)) {
                // ext_info that can't be parsed is replaced by a new object, so its earlier keys
                // are dropped and only sys_mulclass remains.
                try {
                    extObject = JSONObject.parseObject(extInfo);
                } catch (Exception e) {
                    // 脏数据，忽略处理。
                    extObject = new JSONObject();
                }
            }
            extObject.put("sys_mulclass", mulClassStr);
            invoiceObject.set("ext_info", extObject.toString());
            //多选基础资料
            DynamicObjectCollection mul_class = invoiceObject.getDynamicObjectCollection("mul_class");
            // Class entries are added and saved only when mul_class has no entries; the row is
            // saved once per added code, for example twice for ("11", "9").
            if (CollectionUtils.isEmpty(mul_class)) {
                for (String typeStr: classType) {
                    DynamicObject classInfo = mul_class.addNew();
                    classInfo.set("fbasedataid_id",typeStr);
                    SaveServiceHelper.save(new DynamicObject[] {invoiceObject});
                }
            }
        }
    }

    public JSONObject getBusinessParam() {
        return businessParam;
    }

    public void setBusinessParam(JSONObject businessParam) {
        this.businessParam = businessParam;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static void saveCacheFileResult(String url, JSONArray result) {
        // A null result removes the url's entry instead of caching it; the key is the MD5 hex of
        // the url, so every url maps to a fixed-length key.
        if (result != null) {
            CacheHelper.put(MD5.md5Hex(url), result.toJSONString(), cache_time_out);
        } else {
            CacheHelper.remove(MD5.md5Hex(url));
        }
    }

    public static JSONArray queryCacheFileResult(String url) {
        // When nothing is cached for the url, an empty array is returned instead of null.
        String result = CacheHelper.get(MD5.md5Hex(url));
        if (result != null) {
            return JSONArray.parseArray(result);
        }
        return new JSONArray();
    }

    /**
     * Records operate as the url's value in the page status map, for example url → "success".
     */
    public static void saveCacheFile(String pageId, String url, String operate) {
        cacheFile(pageId, url, operate);
    }

    public void saveCacheCause(String pageId, String url, String operate, String cause) {
        //失败 失败原因单独记录
        cacheCause(pageId, url, operate, cause);
    }

    /**
     * Returns the page's url-to-status map, an empty object when nothing is cached, or null when
     * pageId is empty or the lock can't be taken.
     */
    public static JSONObject queryCacheFile(String pageId) {
        return cacheFile(pageId, null, "query");
    }

    public static JSONObject queryCacheCause(String pageId) {
        return cacheCause(pageId, null, "query", null);
    }

    /**
     * Clears only the status map; the cause map and the other pageId-based keys keep their own
     * lifetimes.
     */
    public static void clearCacheFile(String pageId) {
        cacheFile(pageId, null, "remove");
    }

    /**
     * Follows the same locking and read-change-write steps as cacheFile, but uses the
     * scaner_cause_ key and stores the cause text per url.
     */
    protected static JSONObject cacheCause(String pageId, String url, String operate, String cause) {
        logger.info(pageId + url + operate + cause);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        String cacheKey = "scaner_cause_" + pageId;

        try (DLock lock = DLock.create("lock_" + cacheKey,
            ResManager.loadKDString("刷新卡片锁", "RecognitionCheckTask_1", "imc-rim-common"))) {
            int times = 0;
            //尝试是10次
            do {
                // At most ten tryLock(100) calls: times counts 1 to 10, and after the tenth
                // failure the check sees 10 and returns null without touching the cache.
                if (times >= 10) {
                    return null;
                }
                times++;
            } while (!lock.tryLock(100));
            // The inner try releases the lock on every return path, including the early remove and
            // query returns.
            try {
                if ("remove".equals(operate)) {
                    CacheHelper.remove(cacheKey);
                    return null;
                }
                String cache = CacheHelper.get(cacheKey);

                JSONObject obj = null;
                if (StringUtils.isEmpty(cache)) {
                    obj = new JSONObject();
                } else {
                    obj = JSON.parseObject(cache);
                }
                if ("query".equals(operate)) {
                    return obj;
                }
                // url, operate and cause must all be non-empty to write; otherwise the current map
                // is returned unchanged.
                if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate) && StringUtils.isNotEmpty(cause)) {
                    obj.put(url, cause);
                    // The whole map is stored as one string, so writing it back resets the
                    // lifetime of every url entry for the page at once.
                    CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
                }
                return obj;
            } finally {
                lock.unlock();
            }
        }

    }

    protected static JSONObject cacheFile(String pageId, String url, String operate) {
        logger.info(pageId + url + operate);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        // Status map for the page: a JSON object of url → operate, stored as one string under
        // scaner_ plus pageId.
        String cacheKey = "scaner_" + pageId;

        try (DLock lock = DLock.create("lock_" + cacheKey,
            ResManager.loadKDString("刷新卡片锁", "RecognitionCheckTask_1", "imc-rim-common"))) {
            int times = 0;
            //尝试是10次
            do {
                // Same bounded retry as cacheCause: up to ten attempts, then null.
                if (times >= 10) {
                    return null;
                }
                times++;
            } while (!lock.tryLock(100));
            try {
                if ("remove".equals(operate)) {
                    CacheHelper.remove(cacheKey);
                    return null;
                }
                String cache = CacheHelper.get(cacheKey);

                JSONObject obj = null;
                if (StringUtils.isEmpty(cache)) {
                    obj = new JSONObject();
                } else {
                    obj = JSON.parseObject(cache);
                }
                if ("query".equals(operate)) {
                    return obj;
                }
                // Any operate other than remove or query is stored as the url's value; an empty
                // url leaves the map unchanged.
                if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)) {
                    obj.put(url, operate);
                    CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
                }
                return obj;
            } finally {
                lock.unlock();
            }
        }

    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /**
     * Lets the task be submitted to an executor; an exception from execute reaches the caller
     * through the returned Future.
     */
    @Override
    public JSONObject call() throws Exception {
        return execute();
    }
}
