/*
 * Uses the shared selection submission unchanged and only fixes the channel to dkType 3.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductSelectService;

/**
 * 爱信诺通道的勾选提交
 */
public class AisinoDeductSelectService extends DeductSelectService {

    public AisinoDeductSelectService() {
        this.dkType = "3";
    }
}
