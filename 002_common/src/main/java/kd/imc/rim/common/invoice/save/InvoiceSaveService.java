/*
 * Stores one invoice JSON of a given numeric type in three places: the main table rim_invoice, the
 * type-specific entity chosen by InputInvoiceTypeEnum, and the file table rim_invoice_file. save
 * is the entry point. Under a lock keyed by code and number it finds or creates the main row and
 * writes fields, the type entity and files when allowed. It always merges the collecting
 * organization, adds the collecting user unless needUserRelation is "0", and saves the main row
 * last. The other public methods keep collect relations and the type entity in step with the main
 * row afterwards.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票入库：主表 rim_invoice（收票人分录 collect_user_entry、收票组织分录 collect_org_entry）、按类型的发票实体
 * （明细分录 items）和文件表 rim_invoice_file。发票 json 的驼峰键按下划线名写入字段。
 */
public class InvoiceSaveService {

    private static final Log logger = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * 只控制入库、不写入字段的键
     */
    private static final String[] CONTROL_KEYS = {"items", "override", "needUserRelation", "oldSerialNo", "org_id",
            "mainId", "serialNo", InvoiceSaveConstant.OPERATE_USER_ID};

    /**
     * Pairs of JSON key and rim_invoice_file column, read by saveFile.
     */
    private static final String[][] FILE_KEYS = {{"snapshotUrl", "snapshot_url"}, {"imageUrl", "image_url"},
            {"pdfUrl", "pdf_url"}, {"ofdUrl", "ofd_url"}, {"xmlUrl", "xml_url"}};

    private Long invoiceType;

    private String entity;

    /**
     * @return 不支持的发票类型返回null
     */
    public static InvoiceSaveService newInstance(String invoiceType) {
        // Surrounding spaces are trimmed, so " 4 " becomes type 4 before the entity lookup. A
        // blank value, a non-digit string or a type with no entity gives null.
        if (StringUtils.isBlank(invoiceType) || !StringUtils.isNumeric(invoiceType.trim())) {
            return null;
        }
        Long type = Long.valueOf(invoiceType.trim());
        String entity = InputInvoiceTypeEnum.getEntity(type);
        if (entity == null) {
            return null;
        }
        InvoiceSaveService service = new InvoiceSaveService();
        service.invoiceType = type;
        service.entity = entity;
        return service;
    }

    /**
     * 保存发票，已存在（同代码号码）的发票在 override 为 0 时只补充收票关系。
     *
     * @return 发票 json，补充 serialNo、mainId、isSaleListInvoice
     */
    public JSONObject save(JSONObject invoice) {
        String invoiceCode = StringUtils.trimToEmpty(invoice.getString("invoiceCode"));
        String invoiceNo = StringUtils.trimToEmpty(invoice.getString("invoiceNo"));
        // Saves of the same code and number are serialized. A second caller waits through
        // tryLock(5000) and fails with REPEAT_SAVE_INVOICE if the lock is still held.
        try (DLock lock = LockUtils.createDLockByMd5("rim.invoice.save." + invoiceCode + invoiceNo, "invoice save")) {
            if (!lock.tryLock(5000)) {
                throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName());
            }
            String tenantNo = TenantUtils.getTenantNo();
            QFilter[] codeNoFilters = {new QFilter("invoice_code", "=", invoiceCode), new QFilter("invoice_no", "=", invoiceNo)};
            DynamicObject main = load("rim_invoice", codeNoFilters);
            boolean exist = main != null;
            String serialNo;
            if (exist) {
                serialNo = main.getString("serial_no");
            } else {
                main = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                // A new invoice keeps the caller's oldSerialNo when given, otherwise gets a random
                // one. An existing invoice keeps its stored serial_no, and oldSerialNo is ignored.
                serialNo = StringUtils.defaultIfBlank(invoice.getString("oldSerialNo"), UUID.randomUUID());
                main.set("serial_no", serialNo);
                main.set("tenant_no", tenantNo);
                main.set("createtime", new Date());
                main.set("delete", "1");
                main.set("expense_status", "1");
                main.set("original_state", "0");
            }
            invoice.put("serialNo", serialNo);
            // This is put before setFields, so when fields are written it also lands in the
            // is_sale_list_invoice column.
            invoice.put("isSaleListInvoice", isSaleList(invoice.getJSONArray("items")) ? "1" : "0");
            long orgId = BigDecimalUtil.transDecimal(invoice.get("org_id")).longValue();
            // An org_id of 0 or below falls back to the request's organization.
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            // An override other than "0", including an absent one, rewrites fields, the type
            // entity and files. An existing invoice with override "0" only gains relations below.
            if (!exist || !"0".equals(invoice.getString("override"))) {
                setFields(main, invoice);
                main.set("org", orgId);
                main.set("modifytime", new Date());
                // The type entity copies main before main is saved, so it receives the values just
                // set but not the main id, which copyMain skips.
                saveTypeInvoice(main, invoice);
                saveFile(tenantNo, serialNo, invoice);
            }
            addCollectOrg(main, orgId);
            if (!"0".equals(invoice.getString("needUserRelation"))) {
                addCollectUser(main, invoice);
            }
            // Saved last so the collect entries added above go out together with the field
            // changes. mainId is read afterwards, once the row has a key.
            SaveServiceHelper.save(new DynamicObject[]{main});
            invoice.put("mainId", main.getPkValue());
            logger.info("发票入库完成：{}-{} {}", invoiceCode, invoiceNo, serialNo);
            return invoice;
        }
    }

    /**
     * 主表数据改动后同步到按类型的发票实体
     */
    public void setMainInvoiceInfo(DynamicObject main) {
        // Does nothing when no type row exists for the serial number; unlike saveTypeInvoice, it
        // never creates one.
        DynamicObject typeInvoice = load(entity, new QFilter("serial_no", "=", main.getString("serial_no")).toArray());
        if (typeInvoice != null) {
            copyMain(main, typeInvoice);
            SaveServiceHelper.save(new DynamicObject[]{typeInvoice});
        }
    }

    /**
     * 已有收票关系的发票（oldSerialNo）不再设置收票人
     */
    public static void notSetUserRelationIfExist(JSONObject invoice) {
        String oldSerialNo = invoice.getString("oldSerialNo");
        if (StringUtils.isEmpty(oldSerialNo)) {
            return;
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,collect_user_entry",
                new QFilter[]{new QFilter("serial_no", "=", oldSerialNo)});
        if (main != null && !main.getDynamicObjectCollection("collect_user_entry").isEmpty()) {
            // Only marks the JSON; save later reads this flag and skips addCollectUser.
            invoice.put("needUserRelation", "0");
        }
    }

    /**
     * 删除用户与发票的收票关系，rimUser 大于0时只删该收票人的关系
     */
    public void deleteRelation(Long id, long userId, long rimUser) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(id, "rim_invoice");
        if (main == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("发票不存在：%s", "InvoiceSaveService_0", "imc-rim-common"), id));
        }
        DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
        // Entries of userId are removed. rimUser 0 removes all of them, while rimUser 7 removes
        // only the entry whose rim_user is 7. The row is saved even when nothing matched.
        users.removeIf(user -> user.getLong("collect_user") == userId
                && (rimUser < 1 || user.getLong("rim_user") == rimUser));
        main.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    private void saveTypeInvoice(DynamicObject main, JSONObject invoice) {
        DynamicObject typeInvoice = load(entity, new QFilter("serial_no", "=", main.getString("serial_no")).toArray());
        if (typeInvoice == null) {
            typeInvoice = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        copyMain(main, typeInvoice);
        typeInvoice.set("invoice_type", invoiceType);
        DynamicObjectCollection items = typeInvoice.getDynamicObjectCollection("items");
        // Items are rebuilt from the JSON on each save, so an invoice sent without items ends up
        // with none.
        items.clear();
        JSONArray itemArray = invoice.getJSONArray("items");
        if (itemArray != null) {
            for (int i = 0; i < itemArray.size(); i++) {
                setFields(items.addNew(), itemArray.getJSONObject(i));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{typeInvoice});
    }

    private void saveFile(String tenantNo, String serialNo, JSONObject invoice) {
        DynamicObject file = null;
        for (String[] key : FILE_KEYS) {
            String url = invoice.getString(key[0]);
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            // The file row is loaded or created only once at least one address is present. Keys
            // absent from the JSON leave the stored columns unchanged.
            if (file == null) {
                file = load("rim_invoice_file", new QFilter[]{new QFilter("tenant_no", "=", tenantNo),
                        new QFilter("serial_no", "=", serialNo)});
                if (file == null) {
                    file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                    file.set("tenant_no", tenantNo);
                    file.set("serial_no", serialNo);
                    file.set("create_time", new Date());
                }
            }
            file.set(key[1], url);
        }
        if (file != null) {
            file.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{file});
        }
    }

    private void addCollectOrg(DynamicObject main, long orgId) {
        DynamicObjectCollection orgs = main.getDynamicObjectCollection("collect_org_entry");
        // Adding an organization already present changes nothing, so repeated saves do not
        // duplicate entries.
        if (orgs.stream().noneMatch(org -> org.getLong("collect_org") == orgId)) {
            orgs.addNew().set("collect_org", orgId);
        }
    }

    private void addCollectUser(DynamicObject main, JSONObject invoice) {
        long userId = BigDecimalUtil.transDecimal(invoice.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (userId < 1) {
            userId = RequestContext.get().getCurrUserId();
        }
        long rimUser = BigDecimalUtil.transDecimal(invoice.get("rim_user")).longValue();
        // A final copy of userId, which was reassigned above, so the lambda can use it.
        long collectUser = userId;
        DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
        // Entries are deduplicated by collect_user only. An existing entry keeps its rim_user and
        // collect_time even if this call supplies another rim_user.
        if (users.stream().noneMatch(user -> user.getLong("collect_user") == collectUser)) {
            DynamicObject user = users.addNew();
            user.set("collect_user", collectUser);
            // Without a positive rim_user, the collecting user stands in for it.
            user.set("rim_user", rimUser > 0 ? rimUser : collectUser);
            user.set("collect_time", new Date());
        }
    }

    private static DynamicObject load(String entityName, QFilter[] filters) {
        // queryOne fetches only an id, which limits the result to one row. loadSingle then loads
        // the full object with its entries, which later code changes and saves.
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", filters);
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), entityName);
    }

    /**
     * 主表字段（分录除外）写入按类型的发票实体
     */
    private static void copyMain(DynamicObject main, DynamicObject typeInvoice) {
        // Assumes the type entity has a property for every copied name; entry collections and id
        // stay with main.
        for (IDataEntityProperty property : main.getDataEntityType().getProperties()) {
            Object value = main.get(property.getName());
            if (!"id".equals(property.getName()) && !(value instanceof DynamicObjectCollection)) {
                typeInvoice.set(property.getName(), value);
            }
        }
    }

    private static boolean isSaleList(JSONArray items) {
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String goodsName = items.getJSONObject(i).getString("goodsName");
            // Matches a goods name holding both localized words, such as 详见销货清单, on any one item.
            if (goodsName != null && goodsName.contains(ResManager.loadKDString("详见", "InvoiceSaveService_105", "imc-rim-common"))
                    && goodsName.contains(ResManager.loadKDString("清单", "InvoiceSaveService_106", "imc-rim-common"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 驼峰键写入下划线字段，对象和数组不写
     */
    private static void setFields(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map || value instanceof java.util.List
                    || StringUtils.equalsAny(entry.getKey(), CONTROL_KEYS)) {
                continue;
            }
            // The regex inserts an underscore before each capital that follows a lowercase letter
            // or digit, then lowercases the key. invoiceCode becomes invoice_code, and salerTaxNo
            // becomes saler_tax_no.
            obj.set(entry.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), value);
        }
    }
}
