/*
 * Keeps the inherited asynchronous selection-result query and only fixes its channel to dkType 3.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 爱信诺通道的异步勾选结果查询
 */
public class AisinoAsyncDeductSelectService extends AsyncDeductSelectService {

    public AisinoAsyncDeductSelectService() {
        this.dkType = "3";
    }
}
