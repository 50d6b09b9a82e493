/*
 * Loads attachment rows for the user of the current request. Optional date range, category, name
 * text and rim_user filters come from a parameter map and are ANDed onto the query. Rows come back
 * with a fixed field list, newest first.
 */
package kd.imc.rim.common.multitenant.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 我的附件服务
 */
public class RimAttachListHelper {

    public static DynamicObject[] getRimAttachList(String entity, Map<String, Object> customParams) {
        //筛选实体信息
        Date start = null;
        // start_date may arrive as epoch milliseconds (Long) or as a Date. Any other type is
        // ignored, leaving start null, so no lower bound is applied.
        if (customParams.get("start_date") != null) {
            Object startDate = customParams.get("start_date");
            if (startDate instanceof Long) {
                start = new Date((Long) customParams.get("start_date"));
            }
            if (startDate instanceof Date) {
                start = (Date) startDate;
            }
        }
        Date end = null;
        if (customParams.get("end_date") != null) {
            Object endDate = customParams.get("end_date");
            if (endDate instanceof Long) {
                end = new Date((Long) customParams.get("end_date"));
            }
            if (endDate instanceof Date) {
                end = (Date) endDate;
            }
        }
        Long searchCategoryId = null;
        if (customParams.get("attach_category_id") != null) {
            searchCategoryId = (Long) customParams.get("attach_category_id");
        }
        String searchName = (String) customParams.get("attach_name");
        // The user condition always comes from the request context, so the map cannot widen the
        // query to another user.
        String userIdStr = RequestContext.get().getUserId();
        Long userId = Long.valueOf(userIdStr);
        long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        QFilter filter = new QFilter("user", "=", userId);
        // Only a positive rim_user adds a condition. A converted value of zero or below leaves
        // rim_user unfiltered.
        if (rimUser > 0) {
            filter.and("rim_user", "=", rimUser);
        }
        if (start != null) {
            filter.and("create_time", ">=", DateUtils.trunc(start));
        }
        if (end != null) {
            // The upper bound is exclusive at midnight after the end date, so the whole end day is
            // included. For example, an end of day D at 15:30 becomes a limit of D+1 00:00.
            filter.and("create_time", "<", DateUtils.trunc(
                    DateUtils.addDay(end, 1)));
        }
        if (searchCategoryId != null) {
            filter.and("attach_category", "=", searchCategoryId);
        }
        if (!StringUtils.isEmpty(searchName)) {
            // Wrapping the text in % on both sides matches the name anywhere, not only at its
            // start.
            filter.and("attach_name", "like", "%" + searchName + "%");
        }

        // Only these fields are loaded, and results are sorted by create_time descending.
        return BusinessDataServiceHelper.load(entity, "id," + "attach_type," + "attach_name," + "attach_category,"
                        + "file_extension," + "remark," + "create_time",
                new QFilter[]{filter}, "create_time desc");
    }

}
