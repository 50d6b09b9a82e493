/*
 * Wraps the platform save service with list-based entry points and a bulk save that splits very
 * large lists into several save calls. The batch limit comes from configuration and falls back to
 * a built-in default. Bulk delete first queries the ids that match the filters and then passes
 * them to DBUtils.deleteByIds.
 */
package kd.imc.rim.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 保存服务
 */
public class ImcSaveServiceHelper extends SaveServiceHelper {

	/**
	 * Default batch limit for saveMassBatchList, 300000 objects per save call.
	 */
	private static final int DEFULT_SIZE = 30_0000;

	/**
	 * Wraps the object in a one-element array and returns the first element of the result.
	 */
	public static Object save(DynamicObject dynamicObject) {
        Object[] objects = save(new DynamicObject[] { dynamicObject });
        return objects[0];
    }

	public static Object[] save(List<DynamicObject> dynamicObjectList) {
		return SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
	}

	public static void update(List<DynamicObject> dynamicObjectList) {
		SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
	}

	public static Object[] saveMassBatchList(List<DynamicObject> dynamicObjectList) {
		if (CollectionUtils.isEmpty(dynamicObjectList)) {
			return new Object[0];
		}

		int size = dynamicObjectList.size();
		// 默认30万条
		int max = RimConfigUtils.getPageSizeFromConfig(DEFULT_SIZE, "one_save_max_size");
		// A configured value below 1, such as 0 or a negative number, would be useless as a split
		// size, so the default is used instead.
		if(max < 1){
			max = DEFULT_SIZE;
		}
		// A list exactly at the limit is saved in one call. A longer list is split, each sublist
		// is saved in turn, and the returned arrays are joined in sublist order.
		if (size > max) {
			Object[] result = new Object[0];
			List<List<DynamicObject>> lists = ListUtils.splitList(dynamicObjectList, max);
			for (List<DynamicObject> list : lists) {
				Object[] rtn = save(list);
				result = ArrayUtils.addAll(result, rtn);
			}
			return result;
		} else {
			return save(dynamicObjectList);
		}
	}

	public static void deleteMassBatch(String entityName, QFilter[] qFilters) {
		// A blank entity name or empty filter array returns without querying, so this method never
		// deletes without a filter.
		if (StringUtils.isEmpty(entityName) || ObjectUtils.isEmpty(qFilters)) {
			return;
		}
		DynamicObjectCollection collection = QueryServiceHelper.query(entityName, "id", qFilters);
		if (CollectionUtils.isEmpty(collection)) {
			return;
		}
		List<Object> primaryKeys = collection.stream().map(s -> s.get("id")).collect(Collectors.toList());
		DBUtils.deleteByIds(entityName, primaryKeys);
	}
}
