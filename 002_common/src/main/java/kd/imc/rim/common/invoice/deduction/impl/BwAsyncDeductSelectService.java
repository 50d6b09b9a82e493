/*
 * Keeps the inherited asynchronous selection-result query and only fixes its channel to dkType 6.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 百望通道的异步勾选结果查询
 */
public class BwAsyncDeductSelectService extends AsyncDeductSelectService {

    public BwAsyncDeductSelectService() {
        this.dkType = "6";
    }
}
