/*
 * Implements the DeductService operations for HTTP deduction channels by posting each request's
 * JSON to a configured base address plus the operation name. The address comes from config
 * rim_deduction under key dk_url_ plus dkType, so subclasses only set dkType and orgId. Every
 * operation here goes through invoke, so a subclass that overrides invoke changes the transport
 * for all of them. A missing address or a failing call is returned as error JSON rather than
 * thrown.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 收票通道的抵扣接口：每个操作按接口名调用通道服务，地址为配置 rim_deduction/dk_url_{dkType}；
 * 各通道只在 dkType 和传输方式（invoke）上不同
 */
public abstract class ChannelDeductService extends DeductService {

    private static final Log LOGGER = LogFactory.getLog(ChannelDeductService.class);

    /**
     * Set in each subclass constructor; it selects which configured base address is used.
     */
    protected String dkType;

    /**
     * 调用通道接口，返回 {errcode, description, data}；通道未配置或不通时返回失败
     */
    protected JSONObject invoke(String api, JSONObject param) {
        String url = RimConfigUtils.getConfig("rim_deduction", "dk_url_" + dkType);
        // A blank address means the channel is not configured, so a DKTYPE_NULL error is returned
        // and no request is sent.
        if (StringUtils.isBlank(url)) {
            return ResultContant.createJSONObject(ErrorType.DKTYPE_NULL);
        }
        try {
            // For a base address B and api gxInvoices, the post goes to B/gxInvoices and the
            // response body is parsed as one JSON object.
            return JSON.parseObject(HttpUtil.doPostJson(url + "/" + api, null, null, param.toJSONString()));
        } catch (Exception e) {
            LOGGER.error("调用收票通道失败:" + url + "/" + api, e);
            // Any exception, from the post or from parsing, is logged with the full address and
            // reported as STATUS_TIMEOUT.
            return ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
        }
    }

    /**
     * Sends only taxNo and skssq; skssq may be null, as in queryTaxperiod.
     */
    protected JSONObject invokeWithTaxNo(String api, String taxNo, String skssq) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("skssq", skssq);
        return invoke(api, param);
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        return invokeWithTaxNo("queryTaxperiod", taxNo, null);
    }

    @Override
    public JSONObject queryInvoices(JSONObject paramDto) {
        return invoke("queryInvoices", paramDto);
    }

    @Override
    public JSONObject getStatisticTable(JSONObject param) {
        return invoke("getStatisticTable", param);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        return invoke("createStatisticTable", bodyJson);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject entity) {
        return invoke("cancelStatisticTable", entity);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject param) {
        return invoke("confirmStatisticTable", param);
    }

    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        return invoke("gxInvoices", bodyJson);
    }

    @Override
    public JSONObject gxInvoicesQuery(JSONObject queryJSON) {
        return invoke("gxInvoicesQuery", queryJSON);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String skssq, boolean cacheKey) {
        return invokeWithTaxNo("queryHistoryStatistics", taxNo, skssq);
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject param) {
        return invoke("getDrawbackStatisticTable", param);
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramDto) {
        return invoke("drawbackStatisticConfirm", paramDto);
    }
}
