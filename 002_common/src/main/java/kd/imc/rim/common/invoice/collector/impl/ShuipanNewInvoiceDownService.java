/*
 * Channel collector whose constructor records the organization and fixes dkType to "1", this
 * channel's code.
 */
package kd.imc.rim.common.invoice.collector.impl;

import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;

/**
 * 税盘通道的发票采集
 */
public class ShuipanNewInvoiceDownService extends InvoiceMainInfoDownService {

    public ShuipanNewInvoiceDownService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "1";
    }
}
