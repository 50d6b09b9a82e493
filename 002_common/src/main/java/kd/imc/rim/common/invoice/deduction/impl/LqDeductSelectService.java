/*
 * Uses the shared selection submission unchanged and only fixes its channel to dkType 5.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductSelectService;

/**
 * 乐企通道的勾选提交
 */
public class LqDeductSelectService extends DeductSelectService {

    public LqDeductSelectService() {
        this.dkType = "5";
    }
}
