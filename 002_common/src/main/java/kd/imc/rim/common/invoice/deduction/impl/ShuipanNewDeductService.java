/*
 * Uses the shared HTTP channel operations with dkType 1 and the given org.
 */
package kd.imc.rim.common.invoice.deduction.impl;

/**
 * 税盘通道的抵扣接口
 */
public class ShuipanNewDeductService extends ChannelDeductService {

    public ShuipanNewDeductService(Long orgId) {
        this.orgId = orgId;
        this.dkType = "1";
    }
}
