/*
 * Keeps the inherited asynchronous selection-result query and only fixes its channel to dkType 5.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 乐企通道的异步勾选结果查询
 */
public class LqAsyncDeductSelectService extends AsyncDeductSelectService {

    public LqAsyncDeductSelectService() {
        this.dkType = "5";
    }
}
