/*
 * Deletes records of a named entity by primary key through the platform delete service, and does
 * nothing for a null or empty id list.
 */
package kd.imc.rim.common.utils;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据库操作工具
 */
public class DBUtils {

    /**
     * 按主键删除实体数据
     */
    public static void deleteByIds(String entityName, List<Object> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // The entity metadata is resolved by name on every call, and all ids go in a single
        // delete.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), ids.toArray());
    }
}
