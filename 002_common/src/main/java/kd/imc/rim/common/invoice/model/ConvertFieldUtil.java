/*
 * Turns check (查验) and recognition (识别) results from several sources into one standard invoice
 * JSON. Each group in MAIN_KEYS collapses its alias keys into the group's first key. Line items
 * are rebuilt by reflection into the item model chosen by invoice type. The boolean check flag
 * travels from the two public entry points through convert into toItem, where it decides which
 * annotation's keys a field reads. getStandardInvoice is a separate pass that rewrites the seller
 * from the remark.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.type.items.CustomItems;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.OrdinaryItems;
import kd.imc.rim.common.invoice.model.type.items.SpecialItems;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 查验、识别结果转换为标准发票 json：主信息取各来源键中首个有值的键写入标准键（每组第一个），明细按发票类型
 * 转换为 type/items 下的明细模型（查验取 CheckConvert 的键，识别取 RecognitionConvert 的键，无注解字段取同名键）。
 */
public class ConvertFieldUtil {

    private static final Log logger = LogFactory.getLog(ConvertFieldUtil.class);

    /**
     * 每组第一个为标准键，其后为发票云、乐企查验、数电发票xml的键
     */
    private static final String[][] MAIN_KEYS = {{"invoiceCode", "fpdm"}, {"invoiceNo", "fphm", "InvoiceNumber", "EIid"},
            {"invoiceDate", "issueDate", "kprq", "IssueTime"}, {"invoiceAmount", "amount", "hjje", "TotalAmWithoutTax"},
            {"totalTaxAmount", "taxAmount", "hjse", "TotalTaxAm"}, {"totalAmount", "jshj", "TotalTax-includedAmount"},
            {"checkCode", "jym"}, {"salerName", "xfmc", "xsfmc", "SellerName"},
            {"salerTaxNo", "xfsbh", "xsfnsrsbh", "SellerIdNum"}, {"buyerName", "gfmc", "gmfmc", "BuyerName"},
            {"buyerTaxNo", "gfsbh", "gmfnsrsbh", "BuyerIdNum"}, {"remark", "bz", "Remark"}, {"machineNo", "jqbh"}};

    /**
     * The caller supplies the invoice type, and it overwrites any invoiceType already inside
     * checkResult.
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject checkResult, String itemsKey) {
        return convert(invoiceType, checkResult, itemsKey, true);
    }

    /**
     * Each element carries its own invoiceType. Results are appended to the caller's list, so
     * entries already in it are kept.
     */
    public static void convertRecognitionEntity(List<Object> entityList, JSONArray recognitionArray, String itemsKey) {
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoice = recognitionArray.getJSONObject(i);
            entityList.add(convert(invoice.getLong("invoiceType"), invoice, itemsKey, false));
        }
    }

    /**
     * 标准化发票数据：代开发票的销方取备注中的代开企业
     */
    public static void getStandardInvoice(JSONObject invoice) {
        // salerName is defaulted to an empty string so that contains never sees null.
        String salerName = StringUtils.defaultString(invoice.getString("salerName"));
        String remark = invoice.getString("remark");
        // Because && binds tighter than ||, the method returns when the remark is empty or when
        // the seller name contains neither marker text.
        if (StringUtils.isEmpty(remark) || !salerName.contains(ResManager.loadKDString("国家税务", "ConvertFieldUtil_100", "imc-rim-common"))
                && !salerName.contains(ResManager.loadKDString("代开", "ConvertFieldUtil_101", "imc-rim-common"))) {
            return;
        }
        // The tax number takes the word characters after its label, and the name takes the text up
        // to the next whitespace. Example: the remark "代开企业税号: X1 代开企业名称:Y" gives X1 and Y. If
        // either label is missing, both seller fields stay unchanged.
        Matcher taxNo = Pattern.compile(Pattern.quote(ResManager.loadKDString("代开企业税号:", "ConvertFieldUtil_102", "imc-rim-common"))
                + "\\s*(\\w+)").matcher(remark);
        Matcher name = Pattern.compile(Pattern.quote(ResManager.loadKDString("代开企业名称:", "ConvertFieldUtil_104", "imc-rim-common"))
                + "\\s*(\\S+)").matcher(remark);
        if (taxNo.find() && name.find()) {
            invoice.put("salerTaxNo", taxNo.group(1));
            invoice.put("salerName", name.group(1));
        }
    }

    private static JSONObject convert(Long invoiceType, JSONObject src, String itemsKey, boolean check) {
        // Works on a shallow copy, so src itself is never modified. The raw items are dropped here
        // and written back under the key "items".
        JSONObject invoice = new JSONObject();
        invoice.putAll(src);
        invoice.remove(itemsKey);
        // For each group, the value found by CommonUtils.getJsonValue across the group's keys is
        // stored under the group's first key, and every alias is removed. Example: {"fphm":"123"}
        // becomes {"invoiceNo":"123"}. If no alias has a value, the standard key is left absent.
        for (String[] keys : MAIN_KEYS) {
            Object value = CommonUtils.getJsonValue(src, Object.class, keys);
            for (String key : keys) {
                invoice.remove(key);
            }
            if (value != null) {
                invoice.put(keys[0], value);
            }
        }
        invoice.put("invoiceType", invoiceType);
        JSONArray items = src.getJSONArray(itemsKey);
        Class<?> itemClass = getItemClass(invoiceType);
        // If the type has no item model, the original rows are kept unconverted. If the source has
        // no items at all, no items key is written.
        if (items != null && itemClass != null) {
            JSONArray converted = new JSONArray(items.size());
            for (int i = 0; i < items.size(); i++) {
                // JSON.toJSON turns each item bean into a JSON object. A row that failed
                // conversion comes back as its original source object.
                converted.add(JSON.toJSON(toItem(itemClass, items.getJSONObject(i), check)));
            }
            items = converted;
        }
        if (items != null) {
            invoice.put("items", items);
        }
        return invoice;
    }

    /**
     * Returns null for any type not listed, which makes convert keep the rows as they are.
     */
    private static Class<?> getItemClass(Long invoiceType) {
        if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            return SpecialItems.class;
        }
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return ElectricItems.class;
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return CustomItems.class;
        }
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            return OrdinaryItems.class;
        }
        return null;
    }

    private static Object toItem(Class<?> itemClass, JSONObject src, boolean check) {
        try {
            Object item = itemClass.getDeclaredConstructor().newInstance();
            // getDeclaredFields covers only fields declared on the item class itself, not on its
            // superclasses.
            for (Field field : itemClass.getDeclaredFields()) {
                String[] keys = {field.getName()};
                CheckConvert checkConvert = field.getAnnotation(CheckConvert.class);
                RecognitionConvert recognitionConvert = field.getAnnotation(RecognitionConvert.class);
                // A field uses the annotation that matches the current mode. Without that
                // annotation it falls back to its own name, even if it carries the other mode's
                // annotation.
                if (check && checkConvert != null) {
                    keys = checkConvert.keys();
                } else if (!check && recognitionConvert != null) {
                    keys = recognitionConvert.keys();
                }
                Object value = CommonUtils.getJsonValue(src, Object.class, keys);
                if (value != null) {
                    field.setAccessible(true);
                    // BigDecimal fields go through toDecimal, and every other field receives
                    // String.valueOf of the value, so item fields are expected to be String or
                    // BigDecimal. Null values leave the field at its default.
                    field.set(item, BigDecimal.class.equals(field.getType()) ? toDecimal(value) : String.valueOf(value));
                }
            }
            return item;
        } catch (ReflectiveOperationException e) {
            logger.error("发票明细转换失败", e);
            return src;
        }
    }

    /**
     * 百分数转小数，免税、不征税等文字为0
     */
    private static BigDecimal toDecimal(Object value) {
        // Example: "13%" has its trailing percent sign removed to give 13. Dividing by 100 at
        // scale 6 with HALF_UP gives 0.130000, and stripTrailingZeros makes it 0.13. Text without
        // a percent sign goes straight to BigDecimalUtil.transDecimal.
        String text = String.valueOf(value).trim();
        if (text.endsWith("%")) {
            return BigDecimalUtil.transDecimal(text.substring(0, text.length() - 1)).divide(new BigDecimal(100), 6,
                    RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return BigDecimalUtil.transDecimal(value);
    }
}
