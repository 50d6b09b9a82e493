/*
 * Channel collector whose constructor records the organization and fixes dkType to "4", this
 * channel's code.
 */
package kd.imc.rim.common.invoice.collector.impl;

import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;

/**
 * 新电子税局通道的发票采集
 */
public class NewEtaxInvoiceDownService extends InvoiceMainInfoDownService {

    public NewEtaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "4";
    }
}
