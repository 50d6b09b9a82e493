/*
 * Uses the shared HTTP channel operations with dkType 2 and the given org.
 */
package kd.imc.rim.common.invoice.deduction.impl;

/**
 * 航信云通道的抵扣接口
 */
public class HolytaxDeductService extends ChannelDeductService {

    public HolytaxDeductService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "2";
    }
}
