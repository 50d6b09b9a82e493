/*
 * Channel collector whose constructor records the organization and fixes dkType to "2", this
 * channel's code.
 */
package kd.imc.rim.common.invoice.collector.impl;

import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;

/**
 * 航信云通道的发票采集
 */
public class HolytaxInvoiceDownService extends InvoiceMainInfoDownService {

    public HolytaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "2";
    }
}
