/*
 * Keeps invoice-assistant state in a shared cache, with every entry written for CACHE_TIME. The
 * cached state is push data keyed by event code, serial numbers pushed to a bill, page custom
 * parameters, and per-page selections of invoices and attachments. getCustomParam(plugin) must run
 * for a page before getCustomParam(pageId) can return its values. cacheInvoiceList reads and
 * rewrites the selection keys under a distributed lock.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票助手：页面参数、推送到单据的发票、已选发票和附件的缓存
 */
public class FpzsMainService {

    /**
     * The lifetime passed to every CacheHelper.put in this class, so all entries share it.
     */
    private static final int CACHE_TIME = 7200;

    /**
     * Suffixes appended to a page id to form that page's own keys, such as pageId +
     * fpzs_custom_param.
     */
    private static final String CACHE_CUSTOM_PARAM = "fpzs_custom_param";
    private static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";
    private static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

    /**
     * 缓存数据并返回取数用的事件码，数据由 rim_push:事件码 取一次
     */
    public static String createEventCode(JSONObject data) {
        String eventCode = UUID.randomUUIDZero();
        // A null data is stored as an empty object, so a reader finds valid JSON until the entry
        // expires.
        CacheHelper.put("rim_push:" + eventCode, data == null ? "{}" : data.toJSONString(), CACHE_TIME);
        return eventCode;
    }

    public static Map<String, List<Map<String, Object>>> queryAttachBySerialNos(List<String> serialNos) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
        // A null or empty list returns an empty map without running a query.
        if (serialNos == null || serialNos.isEmpty()) {
            return result;
        }
        JSONArray attaches = AttachQueryService.queryAttach(new QFilter("serial_no", "in", serialNos));
        for (int i = 0; i < attaches.size(); i++) {
            JSONObject attach = attaches.getJSONObject(i);
            // Attachments are grouped by their serialNo; a serial number with two attachments gets
            // a list of two.
            result.computeIfAbsent(attach.getString("serialNo"), k -> new ArrayList<>()).add(attach);
        }
        return result;
    }

    /**
     * 推送到单据的发票流水号（json数组）的缓存key
     */
    public static String getPushInvoiceKey(String billId, String entityId, String resource) {
        // The key order is entity, bill, resource: entity E, bill B and resource R give
        // rim_fpzs_push_E_B_R.
        return "rim_fpzs_push_" + entityId + '_' + billId + '_' + resource;
    }

    /**
     * 缓存推送到单据的发票流水号，serialNos 为 null 时清除
     */
    public static void cacheFpzsPushInvoices(String billId, String entityId, String resource, JSONArray serialNos) {
        String key = getPushInvoiceKey(billId, entityId, resource);
        if (serialNos == null) {
            CacheHelper.remove(key);
        } else {
            CacheHelper.put(key, serialNos.toJSONString(), CACHE_TIME);
        }
    }

    /**
     * 页面的自定义参数，按页面id缓存，供只有页面id的地方（getCustomParam(pageId)）读取；
     * 缺省时 indexPageId 为本页面，orgId、操作用户取当前上下文
     */
    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        String pageId = plugin.getView().getPageId();
        // A new map is built, so the defaults below never change the view's own parameter map.
        Map<String, Object> customParam = new HashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
        // putIfAbsent keeps any caller-supplied values and fills only the missing keys.
        customParam.putIfAbsent("indexPageId", pageId);
        customParam.putIfAbsent("orgId", RequestContext.get().getOrgId());
        customParam.putIfAbsent(InvoiceSaveConstant.OPERATE_USER_ID, RequestContext.get().getCurrUserId());
        // The entry is rewritten on every call, so the cached copy follows the latest view
        // parameters and its lifetime restarts.
        CacheHelper.put(pageId + CACHE_CUSTOM_PARAM, JSONObject.toJSONString(customParam), CACHE_TIME);
        return customParam;
    }

    public static Map<String, Object> getCustomParam(String pageId) {
        String cache = CacheHelper.get(pageId + CACHE_CUSTOM_PARAM);
        // A missing or expired entry gives an empty mutable map rather than null.
        return StringUtils.isEmpty(cache) ? new HashMap<>(8) : new HashMap<>(JSONObject.parseObject(cache));
    }

    /**
     * 识别后的发票和附件放入首页（indexPageId，没有时为 pageId）的已选发票、已选附件，并标记刷新
     *
     * @return 已选发票 {发票id: 金额}，是否有已选过的发票
     */
    public static Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam,
            JSONArray invoiceArray, JSONArray attachArray) {
        Object indexPageId = customParam == null ? null : customParam.get("indexPageId");
        // Falls back to pageId when indexPageId is absent or empty. Otherwise a subpage writes
        // into its index page's selection.
        String page = indexPageId == null || StringUtils.isEmpty(indexPageId.toString()) ? pageId : indexPageId.toString();
        // 同一页面的多个识别任务会同时写入已选，读改写在锁内进行，与 RecognitionCheckParentTask.cacheFile 相同
        try (DLock lock = DLock.create("lock_" + page + CACHE_SELECTED_INVOICE,
                ResManager.loadKDString("刷新已选发票锁", "FpzsMainService_0", "imc-rim-common"))) {
            // Up to 10 tryLock attempts are made, each waiting 100. If all of them fail, the call
            // returns an empty selection and false without touching the cache.
            int times = 0;
            do {
                if (times >= 10) {
                    return Pair.of(new JSONObject(true), false);
                }
                times++;
            } while (!lock.tryLock(100));
            try {
                String cache = CacheHelper.get(page + CACHE_SELECTED_INVOICE);
                // Both the ordered parse and new JSONObject(true) keep insertion order, so the
                // selection lists invoices in the order they were first added.
                JSONObject selected = StringUtils.isEmpty(cache) ? new JSONObject(true) : JSONObject.parseObject(cache, Feature.OrderedField);
                boolean repeat = false;
                for (int i = 0; invoiceArray != null && i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    String mainId = invoice.getString("mainId");
                    // Invoices without a mainId are skipped and cannot set repeat.
                    if (StringUtils.isEmpty(mainId)) {
                        continue;
                    }
                    // repeat turns true if any incoming mainId was already selected, and the new
                    // amount replaces the earlier one.
                    repeat |= selected.containsKey(mainId);
                    BigDecimal amount = CommonUtils.getJsonValue(invoice, BigDecimal.class, "totalAmount", "invoiceAmount");
                    // The amount comes from totalAmount or invoiceAmount through getJsonValue, and
                    // a null result is stored as zero.
                    selected.put(mainId, amount == null ? BigDecimal.ZERO : amount);
                }
                // The selection is written back even when nothing was added, which restarts its
                // lifetime.
                CacheHelper.put(page + CACHE_SELECTED_INVOICE, selected.toJSONString(), CACHE_TIME);
                if (attachArray != null && !attachArray.isEmpty()) {
                    cache = CacheHelper.get(page + CACHE_SELECTED_ATTACH);
                    // The LinkedHashSet drops duplicate attachment ids while keeping the
                    // first-seen order.
                    Set<Long> attachIds = new LinkedHashSet<>(StringUtils.isEmpty(cache) ? new ArrayList<>() : JSONArray.parseArray(cache, Long.class));
                    for (int i = 0; i < attachArray.size(); i++) {
                        Long attachId = attachArray.getJSONObject(i).getLong("attachId");
                        if (attachId != null) {
                            attachIds.add(attachId);
                        }
                    }
                    CacheHelper.put(page + CACHE_SELECTED_ATTACH, JSONArray.toJSONString(attachIds), CACHE_TIME);
                }
                // The refresh flag is set on every call that gets the lock, whatever was added.
                CacheHelper.put(page + "refresh", "1", CACHE_TIME);
                return Pair.of(selected, repeat);
            } finally {
                // The unlock runs in finally once the lock is held, including after the early
                // return inside this block.
                lock.unlock();
            }
        }
    }
}
