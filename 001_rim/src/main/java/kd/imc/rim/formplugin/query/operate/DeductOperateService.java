/*
 * Checks the invoices selected in a list against deduction-select or unselect rules, then either
 * opens a modal edit form (select) or asks for confirmation (cancel), and finally submits the
 * chosen invoices grouped by buyer tax number. operate runs first; its close callback
 * (closedCallBack) or confirm callback (confirmCallBack) then passes a parameter JSON carrying an
 * invoices array to selectInvoice. selectInvoice either calls a DeductSelectService picked per tax
 * number, or, when config open_select_syn is "1", stores every group's parameters in the page
 * cache under "deduct_tax_no" and hands off to the "deduct_login_select" operation. The inherited
 * plugin, type and currentOrgId fields are shared by all methods, and type doubles as the callback
 * id that routes the form and confirm results back here.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 抵扣勾选相关操作
 *
 */
public class DeductOperateService extends InvoiceOperateService{

    /**
     * Used only in selectInvoice, to log the receiving channel type found for each buyer tax
     * number.
     */
    private static Log logger = LogFactory.getLog(DeductOperateService.class);

    /**
     * The fields are inherited; type picks the branch in operate ("deduction_select" opens the
     * edit form, any other value the cancel confirm) and is reused as the callback id.
     */
    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
    }

    /**
     * Keys shared by the custom params passed to the edit form and by the parameter JSON that
     * selectInvoice reads and rewrites.
     */
    public static final String OPERATE_TYPE = "operatetype";
    public static final String INVOICES = "invoices";

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Drops any earlier "selectResult" value from the page cache before a new run starts.
        plugin.getPageCache().remove("selectResult");
        // 选中的发票
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With nothing selected, a 2000 ms tip is shown and no query is made.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                    "DeductOperateService_58", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // 获取查询条件
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        // queryType must be present, because it is later turned into a string with toString() when
        // the deduction purpose is resolved.
        Object queryType = parentCustomParams.get("querytype");

        // Reloads the selected rows from rim_invoice by primary key, so the checks use stored
        // values; count is the number of rows found, which can be less than the number selected.
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level",
                new QFilter[]{filter});
        int count = invoiceCollection.size();  // 发票张数
        BigDecimal totalAmount = BigDecimal.ZERO; // 总价合计
        BigDecimal totalTaxAmount = BigDecimal.ZERO; // 总可抵扣税额
        StringBuilder message = new StringBuilder();

        JSONArray invoices = new JSONArray();
        // Each check appends a line to message and does not stop the loop, so the problems of
        // every invoice are collected and shown together before anything is submitted.
        for (DynamicObject object : invoiceCollection) {
            String authenticateFlag = object.getString("authenticate_flag");
            String isVoucher = object.getString("isvoucher");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);

            // Select is allowed only when authenticate_flag is empty, "0" or "4"; for example, a
            // flag of "1" adds the DeductOperateService_52 line for that invoice.
            if ("deduction_select".equals(type) && !StringUtils.isEmpty(authenticateFlag)
                    && !"0".equals(authenticateFlag) && !"4".equals(authenticateFlag)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s勾选中、已勾选或者已认证，请选择“未勾选”或“预勾选”状态的发票。",
                        "DeductOperateService_52", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Cancel requires authenticate_flag "1" and no voucher; an invoice can produce both
            // messages at once.
            if ("deduction_unselect".equals(type)) {
                if (!"1".equals(authenticateFlag)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s未勾选、预勾选、勾选中或者已认证，请选择“已勾选”状态的发票。",
                            "DeductOperateService_53", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                if ("1".equals(isVoucher)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已生成凭证,请删除凭证后再操作。”状态的发票。",
                            "DeductOperateService_68", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }

            // Only for the "drawback" query type: any non-empty output_type, or a remark
            // containing the agency-refund phrase, blocks the invoice.
            if ("drawback".equals(queryType)) {  // 已转出或代办退税的发票不允许退税勾选
                String outputType = object.getString("output_type");
                if (StringUtils.isNotEmpty(outputType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已进项进项转出，请选择未转出的发票。",
                            "DeductOperateService_55", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                String remark = object.getString("remark");
                if (StringUtils.isNotEmpty(remark) && remark.contains("代办退税")) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s代办退税的发票不能退税勾选。",
                            "DeductOperateService_56", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }

            // For select, HGJKS and WITHHOLDING types skip the status check; every other type must
            // have invoice_status "0" or "7".
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            String invoiceStatus = object.getString("invoice_status");
            // 勾选时发票状态为除正常，部分红冲外，不允许勾选
            if ("deduction_select".equals(type) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) &&
                    !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                String msg = String.format(ResManager.loadKDString(
                        "发票：%1$s已红冲或者作废，请选择“正常”或“部分红冲”状态的发票。",
                        "DeductOperateService_57", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            //开具日期为空的代扣代缴完税凭证不允许勾选
            if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && object.getDate("invoice_date") == null) {
                String msg = String.format(ResManager.loadKDString("代扣代缴完税凭证：%1$s填开日期为空，不允许操作勾选。",
                        "DeductOperateService_69", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Totals feed only totalInfo, which appears in the cancel confirm; for example, totals
            // of 113.00 and 226.00 give 339.00.
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(object.get("total_amount")));
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(object.get("total_tax_amount")));

            // Each row is kept as a map keyed by field name (org, buyer_tax_no, invoice_type and
            // so on); the tax-number check and the edit form both read these maps.
            Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
            invoices.add(invoiceMap);
        }

        // Formats the count and the two sums; it is shown only as the detail text of the cancel
        // confirm.
        String totalInfo = String.format(ResManager.loadKDString("发票数量：%1$s份，总价税合计：%2$s，总可抵扣税额：%3$s",
                "DeductOperateService_59", "imc-rim-formplugin", new Object[0]), count,
                BigDecimalUtil.decimalFormat(totalAmount), BigDecimalUtil.decimalFormat(totalTaxAmount));


        // The title starts as deduction select and is replaced first for the undeduction query
        // types, then by purpose; because the purpose check comes later, purpose "3" wins over an
        // undeduction query type.
        String deductName = ResManager.loadKDString("抵扣勾选",
                "DeductOperateService_65", "imc-rim-formplugin", new Object[0]);
        boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
        if (checkUndeduction) {
            deductName = ResManager.loadKDString("不抵扣勾选",
                    "DeductOperateService_66", "imc-rim-formplugin", new Object[0]);
        }
        String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
        if ("2".equals(deductionPurpose)) {
            deductName = ResManager.loadKDString("不抵扣勾选",
                    "DeductOperateService_66", "imc-rim-formplugin", new Object[0]);
        } else if ("3".equals(deductionPurpose)) {
            deductName = ResManager.loadKDString("退税勾选",
                    "DeductOperateService_67", "imc-rim-formplugin", new Object[0]);
        }
        // Any collected message stops the operation here, showing every line under deductName
        // along with the invoice count.
        String messageStr = message.toString();
        if (StringUtils.isNotBlank(messageStr)) {
            ViewUtil.showMessage(plugin, deductName, message.toString(), 0, count);
            return;
        } else { //校验购方组织税号
            // Collects the orgs of HGJKS invoices that have no buyer_tax_no, a set org (not null
            // or 0), and no tax number maintained for that org; other invoice types are not
            // checked.
            List<Long> orgList = Lists.newArrayListWithExpectedSize(invoices.size());
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                Long orgId = invoice.getLong("org");
                String buyerTaxNo = invoice.getString("buyer_tax_no");
                Long invoiceType = invoice.getLong("invoice_type");
                //hgjks类型
                if (InputInvoiceTypeEnum.HGJKS.getCode().compareTo(invoiceType) == 0) {
                    //买方税号为空
                    if (StringUtils.isEmpty(buyerTaxNo)) {
                        //核算组织不为空
                        if (orgId != null && orgId != 0L) {
                            //核算组织未维护税号
                            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                            if (StringUtils.isEmpty(taxNo)) {
                                orgList.add(orgId);
                            }
                        }
                    }
                }
            }
            // Any non-null result from loadFromCache ends the operation, and the org names are
            // joined with "、" into the tip.
            if (orgList != null && !orgList.isEmpty()) {
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(orgList.toArray(), "bos_org");
                if (loadFromCache != null) {
                    String format = ResManager.loadKDString("所选数据关联的核算组织：%s未维护税号，勾选失败",
                            "DeductOperateService_60", "imc-rim-formplugin", new Object[0]);
                    String orgInfo = loadFromCache.values().stream().map(v -> v.getLocaleString("name").getLocaleValue()).collect(Collectors.joining("、"));
                    plugin.getView().showTipNotification(String.format(format, orgInfo));
                    return;
                }
            }
        }
        // 编辑模式展示
        if ("deduction_select".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put("deductionPurpose", deductionPurpose);
            parentCustomParams.put("deductName", deductName);
            parentCustomParams.put(INVOICES, invoices);
            parentCustomParams.put(OPERATE_TYPE, type);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_deduct_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑",
                    "DeductOperateService_61", "imc-rim-formplugin", new Object[0]), deductName));
            plugin.getView().showForm(showParameter);
            // The "deduct_title" page-cache value is set after the form is shown, and differs
            // between select and cancel.
            plugin.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选",
                    "DeductOperateService_62", "imc-rim-formplugin", new Object[0]));
        } else {
            // On cancel, confirmation goes through ConfirmCallBackListener(type); confirmCallBack
            // acts only if that id is "deduction_unselect" and the user answers Yes.
            plugin.getPageCache().put("deduct_title", ResManager.loadKDString("撤销勾选",
                    "DeductOperateService_63", "imc-rim-formplugin", new Object[0]));
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销%s吗？",
                    "DeductOperateService_64", "imc-rim-formplugin", new Object[0]), deductName), totalInfo,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
        }
    }

    /**
     * Acts only for the callback raised by operate's edit form; the return data must be a
     * JSONObject holding an invoices array, and a null return, such as a form closed without data,
     * does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(type, actionId)) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                selectInvoice(returnData, Boolean.TRUE, null);
            }
        }
    }

    /**
     * Reloads the rows that are selected at confirm time, so a selection changed while the confirm
     * was open is what gets cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("deduction_unselect".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 撤销勾选
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                    "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level",
                    new QFilter[]{filter});
            // 获取查询条件
            Map<String, Object> parentCustomParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");
            Object invoiceTypeValue = parentCustomParams.get("invoicetype");
            // The "invoicetype" custom param must hold a numeric value; a missing value becomes
            // the text "null" and Long.valueOf throws NumberFormatException.
            Long invoiceType = Long.valueOf(String.valueOf(invoiceTypeValue));
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, type, invoiceType);
            JSONArray invoices = new JSONArray();
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            //撤销勾选
            param.put("cancelSelectType", "1");
            for (DynamicObject object : invoiceCollection) {
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            }
            param.put(INVOICES, invoices);
            selectInvoice(param, Boolean.TRUE, null);
        }
    }

    /**
     * 按购方税号分组提交勾选，开启自动登录勾选时转交登录勾选操作
     *
     * @param param           勾选所需要的参数
     * @param showTip         是否使用不带回调的登录勾选操作
     * @param confirmCallBack 传给登录勾选操作的回调
     */
    @SuppressWarnings("unchecked")
    public void selectInvoice(JSONObject param, Boolean showTip, Consumer<String> confirmCallBack) {
        // The invoices array is removed so that copying param into each group does not carry the
        // full list.
        JSONArray invoices = param.getJSONArray(INVOICES);
        param.remove(INVOICES);
        // Serializing and re-parsing creates separate JSONObjects, so the key removals below do
        // not change the caller's array.
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        // 组装 key为税号，value为税号对应的发票
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream().map(t -> {
            if (null == t.get("buyerTaxNo")) {
                t.put("buyerTaxNo", "");
            }
            return t;
        }).collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        // An empty map means the invoices array had no elements.
        if (MapUtils.isEmpty(invoiceGroupMap)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票的税号信息为空",
                    "DeductOperateService_70", "imc-rim-formplugin", new Object[0]));
            return;
        }
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        // 任务编号
        String taskNo = UUID.randomUUID();
        JSONObject cacheJson = new JSONObject();
        String openSelectSyn = RimConfigUtils.getConfig("open_select_syn");
        String rpaSelectSyn = RimConfigUtils.getConfig("rpa_select_syn");
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        JSONObject selectRtn = null;
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            // 组装入参
            JSONObject paramJson = new JSONObject();
            paramJson.putAll(param);
            Long orgId = null;
            String taxNo = entry.getKey();
            paramJson.put("taxNo", taxNo); // 购方税号
            paramJson.put("taskNo", taskNo); // 任务编号
            List<JSONObject> invoiceList = entry.getValue();
            // orgId is taken from the first invoice that has one; buyerTaxNo and orgId are then
            // removed from every invoice, because they travel at group level.
            for (JSONObject invoice : invoiceList) {
                invoice.remove("buyerTaxNo"); // 发票明细中不传购方税号
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put(INVOICES, invoiceList);
            // 按税号缓存勾选参数
            cacheJson.put(taxNo, paramJson);

            // 开启自动登录勾选时只缓存参数
            if ("1".equals(openSelectSyn)) {
                continue;
            }
            // 直接调接口
            paramJson.put("notDateSplit", "1");
            // 1、参数判断
            //1.1、是否维护税号
            if (StringUtils.isBlank(taxNo)) {
                failNum += invoiceList.size();
                message.append(getFailMsg(invoiceList, ErrorType.TAXNO_NULL.getName()));
                continue;
            }
            // 1.2、是否维护登录方式
            String dkType = DeductionConstant.getDkType(taxNo);
            logger.info("{}收票通道:{}", taxNo, dkType);
            if (StringUtils.isBlank(dkType)) {
                failNum += invoiceList.size();
                message.append(getFailMsg(invoiceList, ErrorType.DKTYPE_NULL.getName()));
                continue;
            }
            if ("1".equals(rpaSelectSyn)) {
                paramJson.put("rpa_select_syn", rpaSelectSyn);
            }
            // The service implementation is chosen by the channel type, so each group can go
            // through a different channel.
            DeductSelectService deductSelectService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            String queryType = paramJson.getString("queryType");
            // Invoices are split by isselect; values other than "1" or "0", including a missing
            // value, fall into neither list.
            JSONArray isselect = invoiceList.stream().filter(f -> "1".equals(f.getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
            JSONArray noselect = invoiceList.stream().filter(f -> "0".equals(f.getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
            // If no invoice is marked, the whole group is sent once as is; a null result falls
            // through, and since both lists are empty, nothing more is sent.
            if (isselect.size() == 0 && noselect.size() == 0) {
                selectRtn = deductSelectService.batchSelectInvoices(paramJson);
                if (selectRtn != null) {
                    successNum += selectRtn.getInteger("successNum");
                    failNum += selectRtn.getInteger("failNum");
                    message.append(selectRtn.get("message"));
                    continue;
                }
            }
            // Invoices marked "1" are submitted first, then those marked "0" of the same group.
            if (isselect.size() > 0) {
                if ("undeduction".equals(queryType)) {
                    paramJson.put("deductibleMode", "4");
                } else if ("deduction".equals(queryType)) {
                    paramJson.put("deductibleMode", "1");
                }
                paramJson.put(INVOICES, isselect);
                selectRtn = deductSelectService.batchSelectInvoices(paramJson);
                if (selectRtn != null) {
                    successNum += selectRtn.getInteger("successNum");
                    failNum += selectRtn.getInteger("failNum");
                    message.append(selectRtn.get("message"));
                }
            }
            // The same paramJson is reused, so the cancel flag and the negative mode overwrite the
            // select values; for example, a deduction group with two "1" and one "0" invoices
            // makes two calls, with mode "1" and then "-1".
            if (noselect.size() > 0) {
                paramJson.put("cancelSelectType", "1");
                for (int i = 0; i < noselect.size(); i++) {
                    if ("undeduction".equals(queryType)) {
                        paramJson.put("deductibleMode", "-4");
                    } else if ("deduction".equals(queryType)) {
                        paramJson.put("deductibleMode", "-1");
                    }
                }
                paramJson.put(INVOICES, noselect);
                selectRtn = deductSelectService.batchSelectInvoices(paramJson);
                if (selectRtn != null) {
                    successNum += selectRtn.getInteger("successNum");
                    failNum += selectRtn.getInteger("failNum");
                    message.append(selectRtn.get("message"));
                }
            }
        }
        // In login-select mode, the cached groups, serialized as JSON, are read by the
        // "deduct_login_select" operation; showTip decides whether confirmCallBack is passed to
        // it.
        if ("1".equals(openSelectSyn)) {
            plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            InvoiceOperateService service;
            if (showTip) {
                service = InvoiceOperateFactory.newInstance("deduct_login_select", currentOrgId, plugin);
            } else {
                service = InvoiceOperateFactory.newInstance("deduct_login_select", currentOrgId, plugin, confirmCallBack);
            }
            service.operate();
        } else if (StringUtils.isNotBlank(message.toString())) {
            String title = ResManager.loadKDString("提交勾选失败", "DeductOperateService_74", "imc-rim-formplugin", new Object[0]);
            if (successNum > 0) {
                title = String.format(ResManager.loadKDString(
                        "本次提交勾选%1$s条，提交勾选成功%2$s条，请前往“进项抵扣-税局用票操作日志”查看状态，或稍后刷新该页面查看结果；提交勾选失败%3$s条",
                        "DeductOperateService_73", "imc-rim-formplugin", new Object[0]),
                        successNum + failNum, successNum, failNum);
            }
            plugin.getView().showMessage(title, message.toString(), MessageTypes.Default);
            if (successNum > 0) {
                refresh();
            }
        } else {
            // Reached when no group added a message, including when every service call returned
            // null; the list is refreshed anyway.
            plugin.getView().showSuccessNotification(ResManager.loadKDString("正在处理中，请前往“进项抵扣-税局用票操作日志”列表 查看处理日志，" +
                    "或稍后刷新当前页面查看结果", "DeductOperateService_72", "imc-rim-formplugin", new Object[0]));
            refresh();
        }
    }

    /**
     * 刷新列表
     */
    private void refresh() {
        // Clearing the selection before refreshing keeps submitted rows from staying selected for
        // the next operation.
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * Builds one line per invoice, using the camelCase invoiceCode and invoiceNo keys of the
     * submitted JSON rather than the field names that operate reads.
     */
    private String getFailMsg(List<JSONObject> invoiceList, String failMsg) {
        StringBuilder message = new StringBuilder();
        for (JSONObject invoice : invoiceList) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。",
                            "DeductOperateService_71", "imc-rim-formplugin", new Object[0]),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"))
                    , failMsg)).append(ViewUtil.LINE_SEPARATOR);
        }

        return message.toString();
    }
}
