/*
 * Splits lists into ordered batches by delegating to BatchDataUtil, and turns fastjson arrays into
 * typed lists, treating a null array as empty.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * 集合工具类
 */
public class ListUtils {

    /**
     * 按每批最多 size 条拆分，顺序不变
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        return BatchDataUtil.splitBatches(size, list);
    }

    /**
     * null 返回空集合
     */
    public static List<Long> parseLongList(JSONArray array) {
        return parseList(array, Long.class);
    }

    /**
     * null 返回空集合
     */
    public static <T> List<T> parseList(JSONArray array, Class<T> clazz) {
        // toJavaList converts each element to clazz; the empty result for null is a new,
        // modifiable ArrayList.
        return array == null ? new ArrayList<>() : array.toJavaList(clazz);
    }
}
