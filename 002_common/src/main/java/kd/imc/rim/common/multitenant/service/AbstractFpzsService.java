/*
 * Declares the bill operations as abstract methods, each returning a result map, and provides a
 * factory that picks the implementation. Callers obtain an instance through newInstance and then
 * call operations on it without knowing whether the work runs against the local database or
 * through the invoice pool of another tenant. No state is shared between calls at this level.
 */
package kd.imc.rim.common.multitenant.service;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.multitenant.service.impl.FpzsRemoteService;

/**
 * 发票助手单据服务：单据与发票、附件、凭证、封面的关系，发票的查验、识别、签收和销项发票下载；
 * 结果为 {errcode, description, data}
 */
public abstract class AbstractFpzsService {

    /**
     * 多租户时调用发票池，否则本地
     */
    public static AbstractFpzsService newInstance() {
        // A new MultiTenantService is built on every call, so the choice follows the current mode
        // each time instead of being fixed once; each call also returns a fresh service object.
        if (new MultiTenantService().isMultiTenant()) {
            return new FpzsRemoteService();
        }
        return new FpzsLocalService();
    }

    /**
     * Most operations take a loose parameter map; which keys are required, and what happens when
     * they are missing, is decided by each implementation.
     */
    public abstract Map<String, Object> save(Map<String, Object> param);

    public abstract Map<String, Object> delete(Map<String, Object> param);

    public abstract Map<String, Object> deleteAttach(Map<String, Object> param);

    /**
     * deleteInvoice, queryFile, signInvoice and unSignInvoice take lists of serial numbers instead
     * of a parameter map.
     */
    public abstract Map<String, Object> deleteInvoice(List<String> serialList);

    public abstract Map<String, Object> query(List<String> param, String resource, String orgType);

    public abstract Map<String, Object> queryVerify(Map<String, Object> param);

    public abstract Map<String, Object> check(Map<String, Object> param);

    public abstract Map<String, Object> checkNew(Map<String, Object> param);

    public abstract Map<String, Object> saveVoucher(Map<String, Object> param);

    public abstract Map<String, Object> saveVoucherCover(Map<String, Object> param);

    public abstract Map<String, Object> queryInvoiceAndFile(Map<String, Object> param);

    public abstract Map<String, Object> queryInvoice(Map<String, Object> param);

    public abstract Map<String, Object> queryAttach(Map<String, Object> param);

    public abstract Map<String, Object> queryCover(Map<String, Object> param);

    public abstract Map<String, Object> deleteVoucher(Map<String, Object> param);

    /**
     * queryFile is the only operation that returns a list of string maps rather than a result map,
     * so it has no error code to inspect.
     */
    public abstract List<Map<String, String>> queryFile(List<String> serialList);

    public abstract Map<String, Object> signInvoice(List<String> serialNos);

    public abstract Map<String, Object> unSignInvoice(List<String> serialNos);

    public abstract Map<String, Object> dapVoucherWriteBack(Map<String, Object> param);

    public abstract Map<String, Object> recognitionCheck(Map<String, Object> param);

    public abstract Map<String, Object> editInvoice(Map<String, Object> param);

    public abstract Map<String, Object> outInvoiceApply(Map<String, Object> param);

    public abstract Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param);

    public abstract Map<String, Object> stopInvoiceDownload(Map<String, Object> param);
}
