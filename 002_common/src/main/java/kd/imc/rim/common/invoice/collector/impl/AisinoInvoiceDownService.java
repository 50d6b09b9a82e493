/*
 * Channel collector whose constructor records the organization and fixes dkType to "3", this
 * channel's code.
 */
package kd.imc.rim.common.invoice.collector.impl;

import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;

/**
 * 爱信诺通道的发票采集
 */
public class AisinoInvoiceDownService extends InvoiceMainInfoDownService {

    public AisinoInvoiceDownService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "3";
    }
}
