/*
 * Keeps the inherited asynchronous selection-result query and only fixes its channel to dkType 1.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 税盘通道的异步勾选结果查询
 */
public class ShuipanNewAsyncDeductSelectService extends AsyncDeductSelectService {

    public ShuipanNewAsyncDeductSelectService() {
        this.dkType = "1";
    }
}
