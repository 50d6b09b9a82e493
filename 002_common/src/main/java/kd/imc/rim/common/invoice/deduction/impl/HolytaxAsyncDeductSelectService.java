/*
 * Keeps the inherited asynchronous selection-result query and only fixes its channel to dkType 2.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 航信云通道的异步勾选结果查询
 */
public class HolytaxAsyncDeductSelectService extends AsyncDeductSelectService {

    public HolytaxAsyncDeductSelectService() {
        this.dkType = "2";
    }
}
