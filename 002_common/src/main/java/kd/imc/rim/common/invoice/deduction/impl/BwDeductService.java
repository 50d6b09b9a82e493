/*
 * Uses the shared HTTP channel operations with dkType 6 and the given org.
 */
package kd.imc.rim.common.invoice.deduction.impl;

/**
 * 百望通道的抵扣接口
 */
public class BwDeductService extends ChannelDeductService {

    public BwDeductService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "6";
    }
}
