/*
 * Base for the mobile home-page operations: a factory turns an operation type, or a camera or
 * upload event, into a concrete service, and subclasses implement operate() and may override the
 * callback hooks. A class name configured under "rim_mobile_service" for the type is tried first
 * and loaded by reflection; the built-in subclasses are the fallback. The static addSelected and
 * deleteSelected keep the selected invoices (a JSON object of id to amount) and the selected
 * attachment ids (a JSON array) in CacheHelper, keyed by the index page id. After a change they
 * set a "refresh" flag and, unless the page's push type is "poll", send "refresh" to the websocket
 * id from getIndexWebsocketId. refreshSelectedInfo reads the same entries to draw the total and
 * badge counts, then clears the flag.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

public abstract class AbstractOperateService {

    private static Log logger = LogFactory.getLog(AbstractOperateService.class);

    /**
     * 拍照上传
     */
    public static final String OPERATE_TYPE_UPOLAD = "imageap_upload";
    /**
     * 附件上传
     */
    public static final String OPERATE_TYPE_ATTACH = "imageap_attach";
    /**
     * 二维码扫描
     */
    public static final String OPERATE_TYPE_SCAN = "imageap_scan";
    /**
     * 手工录入
     */
    public static final String OPERATE_TYPE_HANDWORK = "imageap_handwork";
    /**
     * 钉钉导入
     */
    public static final String OPERATE_TYPE_DD = "imageap_dd";
    /**
     * 邮箱导入
     */
    public static final String OPERATE_TYPE_MAIL = "imageap_mail";

    public static final String OPERATE_TYPE_MSG = "imageap_msg";

    /**
     * Like OPERATE_TYPE_FILE, this type has no built-in service, so newInstance returns null for
     * it unless a custom service is configured.
     */
    public static final String OPERATE_TYPE_YPE = "imageap_ype";

    public static final String OPERATE_TYPE_WXCARD = "imageap_wxcard";

    public static final String OPERATE_TYPE_FILE = "imageap_file";

    public static final String OPERATE_TYPE_INVOICELIST = "imageap_invoicelist";
    /**
     * 已选发票
     */
    public static final String OPERATE_TYPE_SELECT_INVOICE = "select_invoice";
    /**
     * 已选附件
     */
    public static final String OPERATE_TYPE_SELECT_ATTACH = "select_attach";

    /**
     * 推送pc端
     */
    public static final String OPERATE_TYPE_PUSH_PC = "push_pc";

    public static final String OPERATE_TYPE_BACK = "back";

    /**
     * 缓存，已选发票key
     */
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";
    /**
     * 缓存，已选附件key
     */
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

    /**
     * 收发票列表页面id
     */
    public static final String CACHE_IFRAME_PAGE_ID = "frame_page_id";

    /**
     * Expiry value of 7200 (60*60*2), passed with every CacheHelper.put in this class. Each change
     * rewrites the selections and the refresh flag, so each change starts a new expiry.
     */
    private static int timeOut = 60 * 60 * 2;

    /**
     * Assigned by each subclass constructor. getCustomService passes it through the (String,
     * AbstractFormPlugin) constructor.
     */
    protected AbstractFormPlugin plugin;

    protected String type;

    /**
     * A configured custom service wins over the built-ins. "scanQRCode" also maps to
     * ScanOperateService. Unknown types, OPERATE_TYPE_YPE and OPERATE_TYPE_FILE fall through to
     * null, so callers must check for null.
     */
    public static AbstractOperateService newInstance(String type, AbstractFormPlugin plugin) {
        AbstractOperateService service = getCustomService(type, plugin);
        if (service != null) {
            return service;
        }
        if (OPERATE_TYPE_UPOLAD.equals(type)) {
            return new UploadOperateService(type, plugin);
        } else if (OPERATE_TYPE_ATTACH.equals(type)) {
            return new AttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_SCAN.equals(type)) {
            return new ScanOperateService(type, plugin);
        } else if (OPERATE_TYPE_HANDWORK.equals(type)) {
            return new HandworkOperateService(type, plugin);
        } else if (OPERATE_TYPE_DD.equals(type)) {
            return new DdOperateService(type, plugin);
        } else if (OPERATE_TYPE_MAIL.equals(type)) {
            return new MailOperateService(type, plugin);
        } else if (OPERATE_TYPE_MSG.equals(type)) {
            return new MsgOperateService(type, plugin);
        } else if (OPERATE_TYPE_YPE.equals(type) || OPERATE_TYPE_FILE.equals(type)) {
            // 这两种类型没有对应的操作服务
        } else if (OPERATE_TYPE_INVOICELIST.equals(type)) {
            return new InvoiceListOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_INVOICE.equals(type)) {
            return new SelectedInvoiceOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_ATTACH.equals(type)) {
            return new SelectedAttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_PUSH_PC.equals(type)) {
            return new PushPcOperateService(type, plugin);
        } else if ("scanQRCode".equals(type)) {
            return new ScanOperateService(type, plugin);
        } else if (OPERATE_TYPE_WXCARD.equals(type)) {
            return new WXCardOperateService(type, plugin);
        } else if (OPERATE_TYPE_BACK.equals(type)) {
            return new BackOperateService(type, plugin);
        }
        return null;
    }

    /**
     * Empty eventArgs gives null. For the three upload events, the flex key picks a custom service
     * first, then UploadOperateService when it contains "imageap_upload". Example:
     * {"flex":"imageap_upload_2"} gives the upload service. Any other event with non-empty args
     * ends in AttachOperateService.
     */
    public static AbstractOperateService getCameraService(String eventName, String eventArgs, AbstractFormPlugin plugin) {
        if (StringUtils.isNotEmpty(eventArgs)) {
            if ("cameraUploadStart".equals(eventName) || "cameraUpload".equals(eventName) || "mobileFileUpload".equals(eventName)) {
                String flex = getFlexKey(eventArgs);
                AbstractOperateService service = getCustomService(flex, plugin);
                if (service != null) {
                    return service;
                }
                if (flex.contains(OPERATE_TYPE_UPOLAD)) {
                    return new UploadOperateService(OPERATE_TYPE_UPOLAD, plugin);
                }
            }
            return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
        }
        return null;
    }

    /**
     * 获取扩展参数flex，如果flex不存在，返回eventArgs本身
     */
    private static String getFlexKey(String eventArgs) {
        // If eventArgs is not a JSON object, parsing throws and the raw string is returned. It is
        // also returned when flex is missing or empty. Either way the caller matches on that raw
        // text.
        try {
            JSONObject json = JSONObject.parseObject(eventArgs);
            String flex = json.getString("flex");
            if (!StringUtils.isNotEmpty(flex)) {
                return eventArgs;
            }
            return flex;
        }catch (Exception e){
            return eventArgs;
        }
    }

    /**
     * 获取自定义操作
     */
    private static AbstractOperateService getCustomService(String type, AbstractFormPlugin plugin) {
        // The configured class must extend AbstractOperateService and have a public (String,
        // AbstractFormPlugin) constructor. Any failure, such as a missing class, a missing
        // constructor or a failed cast, is swallowed and gives null, so the built-in service is
        // used instead.
        String serviceClassName = RimConfigUtils.getConfig("rim_mobile_service", type);
        if (StringUtils.isNotEmpty(serviceClassName)) {
            try {
                Class<?> serviceClass = Class.forName(serviceClassName);
                Constructor<?> constructor = serviceClass.getConstructor(new Class[]{String.class, AbstractFormPlugin.class});
                AbstractOperateService service = (AbstractOperateService) constructor.newInstance(new Object[]{type, plugin});
                logger.info("移动端自定义方法{}:{}", type, serviceClassName);
                return service;
            } catch (Exception e) {
                // 自定义服务不可用时返回null
            }
        }
        return null;
    }

    /**
     * Entry point run for the chosen operation. Each subclass decides what the action does.
     */
    public abstract void operate();

    /**
     * Default hook only logs the action id. Subclasses override it to react when a child page
     * closes.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
    }

    /**
     * Default hook only logs the callback id. BackOperateService overrides it to act on the user's
     * answer.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        logger.info("confirmCallBack:{}", messageBoxClosedEvent.getCallBackId());
    }

    /**
     * Example: indexPageId "abc" gives "mabcpc". addSelected and deleteSelected send their
     * "refresh" message to this same id.
     */
    public static String getIndexWebsocketId(String indexPageId) {
        return "m" + indexPageId + "pc";
    }

    /**
     * No-op by default, so subclasses opt in to custom events.
     */
    public void customEvent(CustomEventArgs e) {
    }

    /**
     * 刷新已选发票信息
     */
    public void refreshSelectedInfo(String type) {
        // indexPageId from the custom params is the prefix of every cache key read here. It must
        // match the pageId that addSelected and deleteSelected wrote under.
        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String refresh = CacheHelper.get(indexPageId + "refresh");
        logger.info("刷新统计信息pageId:{},{},{},{}", plugin.getView().getPageId(), indexPageId, refresh, type);
        // During polling the redraw is skipped unless addSelected or deleteSelected has set the
        // flag since the last sync. Any other type, such as "close", always redraws.
        if ("poll".equals(type) && StringUtils.isEmpty(refresh)) {
            return;
        }
        String cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_INVOICE);
        JSONObject invoiceAmounts = null;
        BigDecimal total = BigDecimal.ZERO;
        int invoiceCount = 0;
        // The invoice cache maps id strings to amounts. The count is the number of keys and the
        // total is their sum. Example: {"1":1000.5,"2":234} gives count 2 and the text "1,234.50"
        // from the "###,##0.00" pattern.
        if (!StringUtils.isEmpty(cacheStr)) {
            invoiceAmounts = JSONObject.parseObject(cacheStr);
            invoiceCount = invoiceAmounts.size();
            Set<String> keySet = invoiceAmounts.keySet();
            for (String key : keySet) {
                total = total.add(invoiceAmounts.getBigDecimal(key));
            }
        }
        // The label may not exist on this view, so the text is set only when it is found.
        Label lb = (Label) plugin.getView().getControl("label_amount");
        DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
        if (lb != null) {
            lb.setText(String.format(ResManager.loadKDString("合计:%1$s", "AbstractOperateService_0", "imc-rim-formplugin"), decimalFormat.format(total)));
        }
        //已选发票数量计算
        setCount(OPERATE_TYPE_SELECT_INVOICE, invoiceCount);
        // The attachment cache is a JSON array of ids, and its size is the badge count. Missing or
        // empty cache gives 0.
        cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_ATTACH);
        int attachCount = 0;
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachArray = JSONArray.parseArray(cacheStr);
            attachCount = attachArray.size();
        }
        setCount(OPERATE_TYPE_SELECT_ATTACH, attachCount);
        //同步结束移除refresh
        CacheHelper.remove(indexPageId + "refresh");
    }

    /**
     * 设置数量
     */
    private void setCount(String key, int count) {
        // The badge text is the count only when it is positive. Zero leaves the text empty with
        // showZero off, so no badge number appears. The badge is applied only if the image control
        // exists.
        Image image = (Image) plugin.getControl(key);
        BadgeInfo badgeInfo = new BadgeInfo();
        badgeInfo.setOverflowCount(99);
        badgeInfo.setOffset(new String[]{"-5px", "-5px"});
        badgeInfo.setDot(false);
        badgeInfo.setCount(count);
        badgeInfo.setShowZero(false);
        badgeInfo.setBadgeText("");
        if (count > 0) {
            badgeInfo.setBadgeText(count + "");
        }
        if (image != null) {
            image.setBadgeInfo(badgeInfo);
        }
    }

    /**
     * 添加已选发票
     */
    public void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, boolean isInvoiceBox) {
        // For the invoice box, an empty invoiceIds or attachIds does not leave that cache key
        // untouched. The existing value is written back with a fresh expiry, or an empty ordered
        // object or array when nothing was cached. The merge and the refresh signal then run
        // through the static addSelected.
        if (isInvoiceBox) {
            logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
            if (CollectionUtils.isEmpty(invoiceIds)) {
                //重置发票缓存
                String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
                // Ordered JSONObject, matching Feature.OrderedField on parse, so invoices keep the
                // order they were first added.
                JSONObject invoiceAmounts = new JSONObject(true);
                if (!StringUtils.isEmpty(cacheStr)) {
                    invoiceAmounts = JSONObject.parseObject(cacheStr, Feature.OrderedField);
                }
                CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, invoiceAmounts.toJSONString(), timeOut);
                logger.info("已选发票缓存结果：{}", invoiceAmounts);
            }
            if (CollectionUtils.isEmpty(attachIds)) {
                //重置附件缓存
                String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
                Set<Long> attachSet = new LinkedHashSet<>();
                if (!StringUtils.isEmpty(cacheStr)) {
                    JSONArray array = JSONArray.parseArray(cacheStr);
                    for (int i = 0; i < array.size(); i++) {
                        attachSet.add(array.getLong(i));
                    }
                }
                CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            }
        }
        addSelected(pageId, invoiceIds, attachIds);
    }

    /**
     * 添加已选（附件和发票）
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        // Stays false when both inputs are empty. Then nothing is written and no flag or message
        // is sent.
        Boolean refresh = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
            JSONObject invoiceAmounts = new JSONObject(true);
            if (!StringUtils.isEmpty(cacheStr)) {
                invoiceAmounts = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                // Keys are the ids as strings. Re-adding an existing id overwrites its amount, so
                // the count does not grow.
                invoiceAmounts.put(entry.getKey().toString(), entry.getValue());
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, invoiceAmounts.toJSONString(), timeOut);
            logger.info("已选发票缓存结果：{}", invoiceAmounts);
            refresh = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            // New ids go in first and cached ids are appended; the LinkedHashSet drops duplicates.
            // Example: cached [5,6] and new [6,7] give [6,7,5].
            Set<Long> attachSet = new LinkedHashSet<>(attachIds);
            if (!StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            refresh = Boolean.TRUE;
        }
        // The flag is always set so a polling page sees the change. The websocket push is skipped
        // only when the page registered "poll" as its push type.
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            //pc轮询，则由轮询触发刷新
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send(getIndexWebsocketId(pageId), "refresh");
            }
        }
    }

    /**
     * 删除已选
     */
    public static void deleteSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        // The invoice cache is rewritten and refresh is set whenever that cache is non-empty, even
        // with no invoiceIds. The attachment cache is rewritten only when attachIds is non-empty.
        logger.info("删除已选发票{},{},{}", pageId, invoiceIds, attachIds);
        String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
        Boolean refresh = Boolean.FALSE;
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONObject invoiceAmounts = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            if (!CollectionUtils.isEmpty(invoiceIds)) {
                for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                    // Long keys are turned into strings to match the string keys written by
                    // addSelected.
                    invoiceAmounts.remove(String.valueOf(entry.getKey()));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, invoiceAmounts.toJSONString(), timeOut);
            refresh = Boolean.TRUE;
        }
        //删除附件缓存
        cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray array = JSONArray.parseArray(cacheStr);
            if (!CollectionUtils.isEmpty(attachIds)) {
                // Uses plain HashSets, so the remaining attachment ids are saved in no particular
                // order. The LinkedHashSet order from addSelected is lost.
                Set<Long> attachSet = new HashSet<>(attachIds);
                Set<Long> existsSet = new HashSet<>(16);
                for (int i = 0; i < array.size(); i++) {
                    existsSet.add(array.getLong(i));
                }
                existsSet.removeAll(attachSet);
                CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(existsSet), timeOut);
                refresh = Boolean.TRUE;
            }
        }
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            //pc轮询，则由轮询触发刷新
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send(getIndexWebsocketId(pageId), "refresh");
            }
        }
    }

    /**
     * Drops both selections for the index page. refreshSelectedInfo("close") is not "poll", so it
     * always redraws, showing a zero total and no badges.
     */
    protected void clearCache() {
        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        //清除缓存
        CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
        CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
        refreshSelectedInfo("close");
    }

    /**
     * Built fresh on each call from FpzsMainService by this view's page id. org_id copies orgId,
     * and showAttach comes from the page cache. Custom fields from InvoiceCollectService are
     * merged last and replace earlier keys with the same name.
     */
    public Map<String, Object> getCustomParams() {
        String pageId = plugin.getView().getPageId();
        String showAttach = plugin.getPageCache().get("showAttach");
        Map<String, Object> customParam = FpzsMainService.getCustomParam(pageId);
        customParam.put("org_id", customParam.get("orgId"));
        customParam.put("showAttach", showAttach);
        InvoiceCollectService collect = new InvoiceCollectService();
        Map<String, Object> cust = collect.addCustomField(plugin);
        if (cust != null && !cust.isEmpty()) {
            customParam.putAll(cust);
        }
        return customParam;
    }

}
