/*
 * Loads invoice rows, scoped either to a collecting organization or to a collecting user depending
 * on listType. Optional original state, expense status, creation date range and seller-name text
 * are then ANDed on. Every value comes from a parameter map; where the org or user is missing or
 * not positive, it falls back to the current request context. Results are ordered newest first.
 */
package kd.imc.rim.common.multitenant.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class RimInvoiceHelper {

    public static DynamicObject[] getRimInvoiceList(String entity, Map<String, Object> customParams) {
        Date start = null;
        // start_date and end_date accept a Long of epoch milliseconds or a Date. Other types are
        // ignored and add no bound.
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
        String status = (String) customParams.get("status");
        String originalState = (String) customParams.get("original_state");
        String searchText = (String) customParams.get("search_text");

        // 查询收票列表个人

        QFilter filter = null;

        // Every query starts from delete = "1", and all other conditions are ANDed onto it.
        filter = new QFilter("delete", "=", "1");
        Long userId = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        // A non-positive OPERATE_USER_ID falls back to the request user. The user is only used in
        // the non-org branch below.
        if (userId <= 0) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        // listType "operate_company_invoice" filters by collecting organization instead of by
        // user. An orgId below 1 is replaced by the request's org.
        if ("operate_company_invoice".equals(customParams.get("listType"))){
            //查询运营级公司发票列表

            long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));
        }else {
            filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));
            Object rimUser = customParams.get("rim_user");
            // rim_user is compared exactly as passed, without conversion, and is only applied when
            // present.
            if (rimUser != null) {
                filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
            }
        }
        if (StringUtils.isNotEmpty(originalState)) {
            filter = filter.and(new QFilter("original_state", "=", originalState));
        }
        // Status "0" selects expense_status "1". Any other non-empty status, such as "2", selects
        // rows whose expense_status is not "1". A null or empty status adds no condition.
        if ("0".equals(status)) {
            filter = filter.and(new QFilter("expense_status", "=", "1"));
        } else if (!StringUtils.isEmpty(status)) {
            filter = filter.and(new QFilter("expense_status", "!=", "1"));
        }
        if (start != null) {
            filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            // The end bound is exclusive at the next day's midnight, so every row created on the
            // end day itself still matches.
            filter = filter.and(new QFilter("createtime", "<", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }
        if (!StringUtils.isEmpty(searchText)) {
            // The search text matches only the seller name, as a substring.
            filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }

        return BusinessDataServiceHelper.load(entity, "id, invoice_info,saler_name,invoice_no,total_amount,total_tax_amount,invoice_date", new QFilter[]{filter}, "createtime desc");

    }


}
