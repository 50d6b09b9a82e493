/*
 * Returns push data cached under a link key exactly once: the cached JSON is read and then removed
 * under a distributed lock, so a later call for the same key gets an empty success result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.utils.CacheHelper;

public class PushMsgService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String linkKey = jsonObj.getString("linkKey");
        // For a linkKey of "abc" the key is "rim_push:abc"; the lock name adds the
        // "pushMsgService" prefix to it.
        String cacheKey = "rim_push:" + linkKey;
        // Starts as a success result with no data, which is returned when the key is missing, the
        // lock is not obtained or nothing is cached.
        ApiResult result = successResult();
        // 查询缓存
        if (linkKey != null) {
            try (DLock lock = DLock.create("pushMsgService" + cacheKey, ResManager.loadKDString("获取推送信息锁", "PushMsgService_0", "imc-rim-formplugin", new Object[0]))) {
                // Waits up to 500 ms for the lock; if it is not obtained, the method returns the
                // empty success result without reading the cache.
                if (lock.tryLock(500L)) {
                    try {
                        String cache = CacheHelper.get(cacheKey);
                        if (cache != null) {
                            result.setData(JSONObject.parse(cache));
                            // 取出后即删除缓存
                            CacheHelper.remove(cacheKey);
                            return result;
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
        return result;
    }

}
