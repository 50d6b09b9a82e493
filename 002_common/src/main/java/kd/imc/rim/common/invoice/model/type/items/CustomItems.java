/*
 * Holds one invoice line item as a plain mutable bean: eight private fields, each read and written
 * through its own getter and setter with no checks, defaults or derived values. Seven fields carry
 * key lists in CheckConvert and RecognitionConvert annotations, while itemSource carries neither
 * and is set only through its setter.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

@SuppressWarnings("unused")
public class CustomItems {

    /**
     * The RecognitionConvert list here also names "goodsCode", so that key is attached to
     * taxnoInfo; this class has no separate goodsCode field.
     */
    @CheckConvert(keys = {"taxnoInfo","shdm"})
    @RecognitionConvert(keys = {"taxnoInfo" ,"tax_number","goodsCode"})
    private String taxnoInfo;  // 商品的税号信息
    @CheckConvert(keys = {"goodsName", "hwmc"})
    @RecognitionConvert(keys = {"name_of_goods","goodsName"})
    private String goodsName;  // 商品名称
    /**
     * The RecognitionConvert list also includes "detailAmount"; this class has no detailAmount
     * field, so that key sits on unitPrice.
     */
    @CheckConvert(keys = {"unitPrice", "wsjg"})
    @RecognitionConvert(keys ={ "dutiable_price","unitPrice","detailAmount"})
    private BigDecimal unitPrice;  // 无税单价
    @CheckConvert(keys = {"num", "sl"})
    @RecognitionConvert(keys = {"num","quantity"})
    private BigDecimal num;  // 商品数量
    @CheckConvert(keys = {"taxRate", "hwslv"})
    @RecognitionConvert(keys = {"taxRate","tax_rate"})
    private BigDecimal taxRate;  // 税率
    /**
     * Only CheckConvert is present, so unit has no RecognitionConvert keys in this class.
     */
    @CheckConvert(keys = {"unit", "dw"})
    private String unit;  // 单位
    @CheckConvert(keys = {"taxAmount", "skje"})
    @RecognitionConvert(keys = {"taxAmount","tax"})
    private BigDecimal taxAmount;  // 税额

    private String itemSource; //商品来源

    /**
     * Accessors hold no logic: each setter stores the reference it receives, null included, and
     * each getter returns it unchanged.
     */
    public String getTaxnoInfo() {
        return taxnoInfo;
    }

    public void setTaxnoInfo(String taxnoInfo) {
        this.taxnoInfo = taxnoInfo;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getItemSource() {
        return itemSource;
    }

    public void setItemSource(String itemSource) {
        this.itemSource = itemSource;
    }
}
