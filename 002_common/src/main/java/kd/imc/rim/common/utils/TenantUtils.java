/*
 * Reads an organisation's tax number from bos_org, and the tenant id of the current request.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户与组织信息工具
 */
public class TenantUtils {

    /**
     * 组织的纳税人识别号，组织不存在或未维护税号时为空串
     */
    public static String getTaxNoByOrgId(Long orgId) {
        // An id of 0 is treated like a missing organisation and returns "" without querying.
        if (orgId == null || orgId == 0L) {
            return "";
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "tax_no", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null || org.getString("tax_no") == null) {
            return "";
        }
        return org.getString("tax_no");
    }

    /**
     * 当前请求的租户编号
     */
    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }
}
