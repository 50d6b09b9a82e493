/*
 * Keeps the inherited agricultural invoice handling submission and only fixes its channel to
 * dkType 5.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;

/**
 * 乐企通道的农产品收购发票处理提交
 */
public class LqAgricInvoiceHandleService extends AgricInvoiceHandleService {

    public LqAgricInvoiceHandleService() {
        this.dkType = "5";
    }
}
