/*
 * Uses the shared selection submission unchanged and only fixes the channel to dkType 2.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductSelectService;

/**
 * 航信云通道的勾选提交
 */
public class HolytaxDeductSelectService extends DeductSelectService {

    public HolytaxDeductSelectService() {
        this.dkType = "2";
    }
}
