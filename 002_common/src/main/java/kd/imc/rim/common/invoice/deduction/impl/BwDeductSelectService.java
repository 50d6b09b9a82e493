/*
 * Uses the shared selection submission unchanged and only fixes its channel to dkType 6.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductSelectService;

/**
 * 百望通道的勾选提交
 */
public class BwDeductSelectService extends DeductSelectService {

    public BwDeductSelectService() {
        this.dkType = "6";
    }
}
