/*
 * Keeps the inherited agricultural invoice handling submission and only fixes its channel to
 * dkType 4.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;

/**
 * 新电子税局通道的农产品收购发票处理提交
 */
public class NewAgricInvoiceHandleService extends AgricInvoiceHandleService {

    public NewAgricInvoiceHandleService() {
        this.dkType = "4";
    }
}
