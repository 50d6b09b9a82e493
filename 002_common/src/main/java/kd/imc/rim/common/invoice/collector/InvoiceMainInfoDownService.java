/*
 * Base for channel collectors, holding the organization id and channel code dkType.
 */
package kd.imc.rim.common.invoice.collector;

/**
 * 从收票通道采集进项发票主信息；各通道只在 dkType 上不同
 */
public abstract class InvoiceMainInfoDownService {

    protected Long orgId;
    protected String dkType;
}
