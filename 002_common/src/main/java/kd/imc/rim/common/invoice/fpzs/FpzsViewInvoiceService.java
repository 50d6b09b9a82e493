/*
 * Checks whether an electronic invoice file address is already recorded in rim_invoice_file, and
 * loads one record of any given entity by its serial_no. The two methods share no state and can be
 * called in any order.
 */
package kd.imc.rim.common.invoice.fpzs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像查看
 */
public class FpzsViewInvoiceService {

    /**
     * 电子发票文件（ofd 或 pdf 地址）是否已是某张发票的文件
     */
    public boolean existInvoiceUrl(String ofdUrl, String pdfUrl) {
        QFilter filter = null;
        if (StringUtils.isNotEmpty(ofdUrl)) {
            filter = new QFilter("ofd_url", "=", ofdUrl);
        }
        if (StringUtils.isNotEmpty(pdfUrl)) {
            // When both addresses are given they are joined with OR, so a match on either one
            // counts.
            filter = filter == null ? new QFilter("pdf_url", "=", pdfUrl) : filter.or("pdf_url", "=", pdfUrl);
        }
        // If both addresses are empty no filter exists, and the method returns false without
        // querying.
        return filter != null && QueryServiceHelper.exists("rim_invoice_file", filter.toArray());
    }

    public DynamicObject getInvoiceDynamicObject(String entity, Object serialNo, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, new QFilter("serial_no", "=", serialNo).toArray());
    }
}
