/*
 * Builds per-invoice compliance notes for invoices given by main id. verifyByMainIds loads the
 * invoices through InvoiceQueryService and checks each main row against the reimbursing
 * organization and against relations to other bills. It returns one JSON item per invoice with its
 * messages and status, plus file addresses on request.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票合规性校验：未查验、发票状态、抬头与组织、已被其他单据关联
 */
public class VerifyUtil {

    private static final String[] FILE_FIELDS = {"snapshot_url", "image_url", "pdf_url", "ofd_url", "xml_url"};

    public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> mainIds) {
        if (mainIds == null || mainIds.isEmpty()) {
            // Null or empty input returns an empty list without querying.
            return new ArrayList<>(0);
        }
        return InvoiceQueryService.queryInvoices(new QFilter("id", "in", mainIds));
    }

    /**
     * @param customParam orgId 报销组织（默认当前组织），billId 当前单据
     * @param withFile 结果中是否带发票文件地址
     * @return 每张发票的 verifyResult 校验提示，verifyStatus 1 通过 2 有提示
     */
    public static JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds,
            List<Long> uncheckInvoiceIds, boolean withFile) {
        Set<Long> ids = new LinkedHashSet<>();
        Set<Long> uncheckIds = new LinkedHashSet<>();
        addIds(ids, invoiceIds);
        addIds(uncheckIds, uncheckInvoiceIds);
        // Unchecked ids are merged into the query set. An id in both lists is queried once and,
        // being in uncheckIds, is reported as not checked.
        ids.addAll(uncheckIds);
        long orgId = customParam == null ? 0L : BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
        String billId = customParam == null || customParam.get("billId") == null ? "" : customParam.get("billId").toString();
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name,tax_no",
                new QFilter("id", "=", orgId > 0 ? orgId : RequestContext.get().getOrgId()).toArray());
        JSONArray result = new JSONArray();
        for (Map<String, DynamicObject> invoice : queryInvoiceDynamicObjectByMainIds(new ArrayList<>(ids))) {
            DynamicObject main = invoice.get("main");
            JSONArray msgs = new JSONArray();
            // Reported when the id was passed as unchecked or when check_status is anything but
            // "1", including null.
            if (uncheckIds.contains(main.getLong("id")) || !"1".equals(main.getString("check_status"))) {
                msgs.add(ResManager.loadKDString("发票未查验", "VerifyUtil_0", "imc-rim-common"));
            }
            String status = main.getString("invoice_status");
            // A blank status passes; any value other than "0" is flagged.
            if (StringUtils.isNotBlank(status) && !"0".equals(status)) {
                msgs.add(ResManager.loadKDString("发票状态异常", "VerifyUtil_1", "imc-rim-common"));
            }
            String buyerName = StringUtils.defaultString(main.getString("buyer_name"));
            // The tax number comparison applies only to names judged as company names, and only
            // when the organization has a non-blank tax number. A null buyer name is tested as an
            // empty string.
            if (!isCompanyName(buyerName)) {
                msgs.add(ResManager.loadKDString("发票抬头为个人", "VerifyUtil_2", "imc-rim-common"));
            } else if (org != null && StringUtils.isNotBlank(org.getString("tax_no"))
                    && !org.getString("tax_no").equals(main.getString("buyer_tax_no"))) {
                msgs.add(ResManager.loadKDString("购买方税号与报销组织税号不一致", "VerifyUtil_3", "imc-rim-common"));
            }
            QFilter relation = new QFilter("serial_no", "=", main.getString("serial_no"));
            // Relations to the current bill are excluded; each remaining relation row adds its own
            // message naming that bill's number.
            relation.and("expense_id", "!=", billId);
            for (DynamicObject row : QueryServiceHelper.query("rim_expense_relation", "expense_num", relation.toArray())) {
                msgs.add(String.format(ResManager.loadKDString("发票已被单据%s关联", "VerifyUtil_4", "imc-rim-common"),
                        row.getString("expense_num")));
            }
            JSONObject item = new JSONObject();
            item.put("mainId", main.getLong("id"));
            item.put("serialNo", main.getString("serial_no"));
            item.put("invoiceCode", main.getString("invoice_code"));
            item.put("invoiceNo", main.getString("invoice_no"));
            item.put("invoiceType", main.getString("invoice_type"));
            item.put("verifyResult", msgs);
            item.put("verifyStatus", msgs.isEmpty() ? "1" : "2");
            DynamicObject file = invoice.get("file");
            // File columns are added only when withFile is set and the invoice has a file row,
            // under keys produced by InvoiceConvertService.toCamel from each column name.
            for (int i = 0; withFile && file != null && i < FILE_FIELDS.length; i++) {
                item.put(InvoiceConvertService.toCamel(FILE_FIELDS[i]), file.getString(FILE_FIELDS[i]));
            }
            result.add(item);
        }
        return result;
    }

    private static void addIds(Set<Long> target, List<?> ids) {
        if (ids != null) {
            // Each element, number or otherwise, is converted through BigDecimalUtil.transDecimal
            // to a long.
            ids.forEach(id -> target.add(BigDecimalUtil.transDecimal(id).longValue()));
        }
    }

    /**
     * 名称像单位（公司、机构等）时为企业抬头，否则视为个人
     */
    private static boolean isCompanyName(String name) {
        // A name matching any one of the three patterns counts as a company; any other name is
        // reported as a personal title.
        return name.matches(RimConstellationUntrans.VerifyUtil_100) || name.matches(RimConstellationUntrans.VerifyUtil_101)
                || name.matches(RimConstellationUntrans.VerifyUtil_102);
    }
}
