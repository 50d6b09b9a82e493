/*
 * Reuses the inherited agricultural-handling result processing and only swaps the query, sending
 * it through a NewEtaxDeductService built for the given org.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

/**
 * 新电子税局通道的农产品处理结果查询，回写与乐企相同
 */
public class NewAsyncAgrichandleService extends LqAsyncAgrichandleService {

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        return new NewEtaxDeductService(orgId).agricInvoiceHandleQuery(param);
    }
}
