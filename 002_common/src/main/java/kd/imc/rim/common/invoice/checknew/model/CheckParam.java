/*
 * Value object passed to the check services, carrying the invoice identity, date, amounts and
 * check code plus optional cache and extension settings; the Date constructor formats the date and
 * delegates to the String constructor.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.imc.rim.common.utils.DateUtils;

/**
 * 查验参数：发票代码、号码、类型、开票日期（yyyy-MM-dd）、金额（不含税金额，数电票等为价税合计）、校验码，
 * cacheDate 为查验结果缓存天数（小于等于0不用缓存），extMap 存放 orgId、taxNo、eid。
 */
public class CheckParam {

    private String invoiceCode;
    private String invoiceNo;
    private Long invoiceType;
    private String invoiceDate;
    /**
     * Amount sent for the check; callers put the pre-tax amount here or, for some invoice types,
     * the total.
     */
    private BigDecimal invoiceMoney;
    /**
     * May be null, in which case the getter falls back to invoiceMoney.
     */
    private BigDecimal totalAmount;
    private String checkCode;
    /**
     * Stays 0 unless set, which by the class rule means no caching.
     */
    private int cacheDate;
    private Map<String, Object> extMap;

    /**
     * Leaves every field null and cacheDate 0, for filling through setters.
     */
    public CheckParam() {
    }

    /**
     * A null date stays null instead of being formatted; any other Date is formatted by
     * DateUtils.format before delegating.
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal invoiceMoney,
            String checkCode, BigDecimal totalAmount) {
        this(invoiceCode, invoiceNo, invoiceType, invoiceDate == null ? null : DateUtils.format(invoiceDate),
                invoiceMoney, checkCode, totalAmount);
    }

    /**
     * Stores the values as given, leaving cacheDate and extMap unset.
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal invoiceMoney,
            String checkCode, BigDecimal totalAmount) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        this.invoiceDate = invoiceDate;
        this.invoiceMoney = invoiceMoney;
        this.checkCode = checkCode;
        this.totalAmount = totalAmount;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(BigDecimal invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    /**
     * 未单独给出价税合计时取金额
     */
    public BigDecimal getTotalAmount() {
        // e.g. built with invoiceMoney 100 and totalAmount null this returns 100; with totalAmount
        // 113 it returns 113.
        return totalAmount == null ? invoiceMoney : totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public int getCacheDate() {
        return cacheDate;
    }

    public void setCacheDate(int cacheDate) {
        this.cacheDate = cacheDate;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
