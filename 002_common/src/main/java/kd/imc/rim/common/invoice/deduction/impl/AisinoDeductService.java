/*
 * Uses the shared HTTP channel operations with dkType 3 and the given org.
 */
package kd.imc.rim.common.invoice.deduction.impl;

/**
 * 爱信诺通道的抵扣接口
 */
public class AisinoDeductService extends ChannelDeductService {

    public AisinoDeductService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "3";
    }
}
