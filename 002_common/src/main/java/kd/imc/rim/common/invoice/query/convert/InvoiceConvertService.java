/*
 * Converts a merged invoice map with underscore keys into interface JSON with camel-case keys.
 * newInstance picks a subclass by invoice type, and the plain base class serves any other type.
 * convert runs setMainField and then setDetailField, so subclasses can override either step.
 * putAll is the merge rule callers use to build the map beforehand.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.WithHoldConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票库中的字段（下划线命名）转为接口返回的发票json（驼峰命名），按发票类型选择转换类
 */
public class InvoiceConvertService {

    public static InvoiceConvertService newInstance(Long invoiceType) {
        // Types without a special converter get the base class.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return new TrainEleConvertService();
        }
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return new WithHoldConvertService();
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return new AirConvertService();
        }
        return new InvoiceConvertService();
    }

    /**
     * 合并字段：空值不覆盖，各表自己的id不覆盖主表id
     */
    public static void putAll(Map<String, Object> target, Map<String, Object> src) {
        if (src == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : src.entrySet()) {
            Object value = entry.getValue();
            // Example: target {id:1, remark:"a"} and src {id:9, remark:""} leave the target
            // unchanged. The id is protected, and the empty string does not overwrite.
            if (!"id".equals(entry.getKey()) && value != null && !"".equals(value)) {
                target.put(entry.getKey(), value);
            }
        }
    }

    public JSONObject convert(Map<String, Object> invoice) {
        JSONObject result = new JSONObject();
        setMainField(result, invoice);
        setDetailField(result, invoice);
        return result;
    }

    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The record id is exposed as mainId. The id key itself is not copied, and list values
        // such as items are left to setDetailField.
        result.put("mainId", DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("id")));
        for (Map.Entry<String, Object> entry : fileObject.entrySet()) {
            if (!(entry.getValue() instanceof List) && !"id".equals(entry.getKey())) {
                result.put(toCamel(entry.getKey()), DynamicObjectUtil.fieldToString(entry.getValue()));
            }
        }
    }

    /**
     * 明细行（items）逐行转为驼峰命名
     */
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        Object items = fileObject.get("items");
        JSONArray array = new JSONArray();
        // A missing or non-list items value still yields an empty items array, so the key is
        // always present. Each row is expected to be a Map.
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                JSONObject row = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                    row.put(toCamel(String.valueOf(entry.getKey())), DynamicObjectUtil.fieldToString(entry.getValue()));
                }
                array.add(row);
            }
        }
        result.put("items", array);
    }

    /**
     * An underscore raises the next character to upper case only when something has already been
     * written. Example: "invoice_code" gives "invoiceCode", "_id" gives "id", "a__b" gives "aB",
     * and a trailing underscore is dropped.
     */
    public static String toCamel(String field) {
        StringBuilder sb = new StringBuilder(field.length());
        boolean upper = false;
        for (char c : field.toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
