/*
 * Reads attachments through rim_attach_relation, either for one invoice serial number or for one
 * bill identified by expense_id, entityid and resource. A bill's attachment list can also be held
 * in the cache as a JSON string. Callers write it with cacheFpzsAttach and read it with
 * queryFpzsAttach, which prefers the cache over the database. Both methods must build the same key
 * from the same three values.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件查询：发票的附件、单据的附件（发票助手页面未保存前放在缓存里）
 */
public class AttachQueryService {

    /**
     * Lifetime passed to CacheHelper.put for each cached attachment list.
     */
    private static final int CACHE_TIME = 7200;

    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
        return queryAttach(new QFilter("serial_no", "=", serialNo));
    }

    /**
     * 单据的附件：先取缓存，缓存没有且 queryDb 时查单据附件关系
     */
    public JSONArray queryFpzsAttach(String billId, String entityId, String resource, boolean queryDb) {
        // A cache hit is returned even when queryDb is true, so a cached list hides the database
        // rows until it is removed.
        String cache = CacheHelper.get(getAttachKey(billId, entityId, resource));
        if (StringUtils.isNotEmpty(cache)) {
            return JSONArray.parseArray(cache);
        }
        // An empty billId never triggers a query. The caller gets an empty array instead.
        if (queryDb && StringUtils.isNotEmpty(billId)) {
            return queryAttach(getBillFilter(billId, entityId, resource));
        }
        return new JSONArray();
    }

    /**
     * 缓存单据的附件，attachArray 为 null 时清除
     */
    public void cacheFpzsAttach(String billId, String entityId, String resource, JSONArray attachArray) {
        String key = getAttachKey(billId, entityId, resource);
        if (attachArray == null) {
            CacheHelper.remove(key);
        } else {
            CacheHelper.put(key, attachArray.toJSONString(), CACHE_TIME);
        }
    }

    private static String getAttachKey(String billId, String entityId, String resource) {
        // Null parts become the text "null". Example: entityId "e", billId "1", resource "r" give
        // the key "rim_fpzs_attach_e_1_r".
        return "rim_fpzs_attach_" + entityId + '_' + billId + '_' + resource;
    }

    public static QFilter getBillFilter(String billId, String entityId, String resource) {
        // The bill id is always part of the filter. The entity id and resource narrow it only when
        // they are non-empty.
        QFilter filter = new QFilter("expense_id", "=", billId);
        if (StringUtils.isNotEmpty(entityId)) {
            filter.and("entityid", "=", entityId);
        }
        if (StringUtils.isNotEmpty(resource)) {
            filter.and("resource", "=", resource);
        }
        return filter;
    }

    /**
     * 附件关系（rim_attach_relation）查到的附件，关系上有发票时带 serialNo
     */
    public static JSONArray queryAttach(QFilter relationFilter) {
        JSONArray array = new JSONArray();
        Map<Long, DynamicObject> attaches = new HashMap<>(8);
        // Produces one JSON entry per relation row. An attachment linked through several relations
        // appears once per relation, each with its own serialNo, while the map loads each
        // attachment only once. Relations whose attachment no longer loads are skipped.
        for (DynamicObject relation : QueryServiceHelper.query("rim_attach_relation", "attach_id,serial_no", relationFilter.toArray())) {
            long attachId = relation.getLong("attach_id");
            DynamicObject attach = attaches.computeIfAbsent(attachId, id -> BusinessDataServiceHelper.loadSingle(id, "rim_attach"));
            if (attach != null) {
                JSONObject json = toAttachJson(attach);
                json.put("serialNo", relation.getString("serial_no"));
                array.add(json);
            }
        }
        return array;
    }

    public static JSONObject toAttachJson(DynamicObject attach) {
        JSONObject json = new JSONObject();
        json.put("attachId", attach.getString("id"));
        json.put("attachNo", attach.getString("attach_no"));
        json.put("attachName", attach.getString("attach_name"));
        json.put("attachUrl", attach.getString("attach_url"));
        // localUrl repeats attach_url.
        json.put("localUrl", attach.getString("attach_url"));
        json.put("snapshotUrl", attach.getString("snapshot_url"));
        json.put("fileExtension", attach.getString("file_extension"));
        json.put("fileType", attach.getString("attach_type"));
        // The attach_category reference is reduced to its long id through DynamicObjectUtil.
        json.put("attachCategory", DynamicObjectUtil.getDynamicObjectLongValue(attach.get("attach_category")));
        json.put("remark", attach.getString("remark"));
        json.put("createTime", attach.getString("create_time"));
        json.put("rimUser", attach.getLong("rim_user"));
        return json;
    }
}
