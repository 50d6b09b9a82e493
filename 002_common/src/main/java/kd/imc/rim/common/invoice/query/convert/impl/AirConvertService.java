/*
 * Converts air transport itinerary invoices. After the base conversion it adds a readable seat
 * class name to every item, derived from that item's seatGrade.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;

import org.apache.commons.lang3.StringUtils;

/**
 * 航空运输电子客票行程单转换：明细行补充座位等级名称
 */
public class AirConvertService extends InvoiceConvertService {

    /**
     * 舱位代码转名称：F/A/P 头等舱，C/J/D/I/Z/R 公务舱，其余字母为经济舱；已是名称时原样返回
     */
    public static String convertSeatName(String seatGrade) {
        // Only the first letter after trimming is examined. Example: "y" is upper-cased to 'Y' and
        // maps to economy, while "C1" maps to business.
        if (StringUtils.isBlank(seatGrade)) {
            return "";
        }
        char code = Character.toUpperCase(seatGrade.trim().charAt(0));
        // A value whose first character is not a Latin letter, such as an existing Chinese name,
        // is returned unchanged.
        if (code < 'A' || code > 'Z') {
            return seatGrade;
        }
        if ("FAP".indexOf(code) >= 0) {
            return ResManager.loadKDString("头等舱", "AirConvertService_0", "imc-rim-common");
        }
        if ("CJDIZR".indexOf(code) >= 0) {
            return ResManager.loadKDString("公务舱", "AirConvertService_1", "imc-rim-common");
        }
        return ResManager.loadKDString("经济舱", "AirConvertService_2", "imc-rim-common");
    }

    /**
     * The base step always puts an items array, so the loop is safe even when there are no rows. A
     * blank seatGrade yields an empty name.
     */
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        JSONArray items = result.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("seatGradeName", convertSeatName(item.getString("seatGrade")));
        }
    }
}
