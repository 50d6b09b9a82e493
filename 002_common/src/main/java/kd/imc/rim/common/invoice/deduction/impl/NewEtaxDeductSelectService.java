/*
 * Uses the shared selection submission unchanged and only fixes its channel to dkType 4.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductSelectService;

/**
 * 新电子税局通道的勾选提交
 */
public class NewEtaxDeductSelectService extends DeductSelectService {

    public NewEtaxDeductSelectService() {
        this.dkType = "4";
    }
}
