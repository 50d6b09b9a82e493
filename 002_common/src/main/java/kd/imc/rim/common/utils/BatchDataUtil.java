/*
 * Splits a list into ordered, consecutive batches of at most maxCount elements each.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类BatchDataUtil.java的实现描述：批量查询工具类
 */
public class BatchDataUtil {
    public static <T> List<List<T>> splitBatches(int maxCount, List<T> paramList) {
        if (paramList == null || paramList.size() == 0) {
            return new ArrayList<>(6);
        }
        int fullcount = paramList.size();
        List<List<T>> batchs = new ArrayList<>(fullcount);
        // A non-positive batch size yields an empty result, as does a null or empty list.
        if (maxCount <= 0) {
            return new ArrayList<>(6);
        }
	    // Five items with maxCount 2 give [a,b], [c,d], [e]; Math.min trims the last batch.
	    for (int start = 0; start < fullcount; start += maxCount) {
            int end = Math.min(start + maxCount, fullcount);
            List<T> subList = new ArrayList<T>(6);
            for (int i = start; i < end; i++) {
                subList.add(paramList.get(i));
            }
            batchs.add(subList);
        }
        return batchs;
    }
}
