/*
 * Uses the shared selection submission unchanged and only fixes its channel to dkType 1.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductSelectService;

/**
 * 税盘通道的勾选提交
 */
public class ShuipanNewDeductSelectService extends DeductSelectService {

    public ShuipanNewDeductSelectService() {
        this.dkType = "1";
    }
}
