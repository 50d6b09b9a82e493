/*
 * Keeps the inherited asynchronous selection-result query and only fixes its channel to dkType 4.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 新电子税局通道的异步勾选结果查询
 */
public class NewEtaxAsyncDeductSelectService extends AsyncDeductSelectService {

    public NewEtaxAsyncDeductSelectService() {
        this.dkType = "4";
    }
}
