/*
 * Finds file addresses inside invoice JSON and either swaps them for local addresses at once or
 * queues them to be fetched later. A file address is any string under a key ending in url whose
 * value starts with a slash. convertInvoiceUrl walks the JSON twice, first gathering addresses and
 * then replacing those that MultiTenantService resolves. insert stores the gathered addresses as
 * one MULTI queue row per invoice, and doBusiness, run by the shared queue, fetches each of them.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

import org.apache.commons.lang3.StringUtils;

/**
 * 多租户：发票池返回的文件地址（键以 url 结尾、值为文件服务路径）下载到本地并换成本地地址
 */
public class FileHandleMultiTenantDownService extends FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleMultiTenantDownService.class);

    public static final String DOWN_TYPE_MULTI = "MULTI";

    public JSONArray convertInvoiceUrl(JSONArray data) {
        convert(data);
        return data;
    }

    /**
     * Both overloads change the given object in place and return that same instance.
     */
    public JSONObject convertInvoiceUrl(JSONObject data) {
        convert(data);
        return data;
    }

    private void convert(Object data) {
        Set<String> urls = new LinkedHashSet<>();
        collect(data, urls, null);
        // When no address is found, MultiTenantService is not called at all.
        if (!urls.isEmpty()) {
            collect(data, null, new MultiTenantService().queryLocalUrl(urls, true));
        }
    }

    /**
     * 收集（urls 不为空）或替换（localUrls 不为空）文件地址
     */
    private static void collect(Object data, Set<String> urls, Map<String, String> localUrls) {
        // Arrays are checked before maps, and nested objects and arrays under any key are searched
        // recursively. With urls set, the walk only gathers. With urls null, it only replaces, and
        // an address with no local counterpart keeps its value.
        if (data instanceof JSONArray) {
            ((JSONArray) data).forEach(item -> collect(item, urls, localUrls));
        } else if (data instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String && isFileUrl(entry.getKey(), (String) value)) {
                    if (urls != null) {
                        urls.add((String) value);
                    } else if (localUrls.get(value) != null) {
                        entry.setValue(localUrls.get(value));
                    }
                } else {
                    collect(value, urls, localUrls);
                }
            }
        }
    }

    private static boolean isFileUrl(String key, String value) {
        return key.toLowerCase().endsWith("url") && value.startsWith("/");
    }

    /**
     * 发票的文件地址入队，异步下载
     */
    public void insert(JSONArray data) {
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            // serialNo is used when non-empty, else mainId; an invoice carrying neither is not
            // queued.
            String serialNo = StringUtils.defaultIfEmpty(invoice.getString("serialNo"), invoice.getString("mainId"));
            if (StringUtils.isNotEmpty(serialNo)) {
                insert(serialNo, invoice);
            }
        }
    }

    @Override
    public void insert(String id, JSONObject object) {
        Set<String> urls = new LinkedHashSet<>();
        collect(object, urls, null);
        if (urls.isEmpty()) {
            return;
        }
        // Any earlier MULTI row for the same invoice is deleted first, whatever its status, so the
        // newest address list replaces it and deal_times restarts at 0.
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[]{new QFilter("serial_no", "=", id),
                new QFilter("down_type", "=", DOWN_TYPE_MULTI)});
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("serial_no", id);
        obj.set("deal_times", 0);
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("update_time", new Date());
        obj.set("download_url", JSONArray.toJSONString(urls));
        obj.set("down_type", DOWN_TYPE_MULTI);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        MultiTenantService service = new MultiTenantService();
        boolean done = true;
        // Every address is attempted even after one fails, so a retry run fetches all of them
        // again. The job counts as done only when each getLocalUrl call returned a non-empty value
        // without throwing.
        for (String url : JSONArray.parseArray(object.getString("download_url"), String.class)) {
            try {
                done &= StringUtils.isNotEmpty(service.getLocalUrl(url, true));
            } catch (Exception e) {
                logger.info("发票池文件下载失败" + url, e);
                done = false;
            }
        }
        return done;
    }
}
