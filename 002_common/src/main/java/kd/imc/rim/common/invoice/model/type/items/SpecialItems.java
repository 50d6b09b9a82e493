/*
 * Holds one invoice line item with the same fourteen fields and pass-through accessors as
 * ElectricItems and OrdinaryItems. Nine value fields carry both CheckConvert and
 * RecognitionConvert key lists, zeroTaxRateFlag carries only CheckConvert, and discountType,
 * preferentialPolicy, vatException and versionNo carry none. The order of the two annotations
 * varies from field to field, with RecognitionConvert sometimes first, and the key lists
 * themselves are where this class differs from the other two.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

@SuppressWarnings("unused")
public class SpecialItems {

    // 商品名称
    @RecognitionConvert(keys = {"name", "goodsName", "NameOfTaxableGoodsOrServices"})
    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc", "mc", "xmmc"})
    private String goodsName;

    /**
     * RecognitionConvert gives a single key written without braces, so only
     * "TaxClassificationCode" is listed for goodsCode, while CheckConvert lists four keys.
     */
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbbm", "spbm"})
    @RecognitionConvert(keys = "TaxClassificationCode")  // 商品代码
    private String goodsCode;

    /**
     * RecognitionConvert lists both "specification" and "Specification", two spellings that differ
     * only in case.
     */
    @CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "Specification", "specModel", "specificationModel"})  // 规格型号
    private String specModel;

    /**
     * Both key lists include "price" and "unitPrice". "fpjydj" and "dj" appear only under
     * CheckConvert, and "UnitPriceOfGoodsOrServices" only under RecognitionConvert.
     */
    @CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnitPriceOfGoodsOrServices"})  // 单价
    private BigDecimal unitPrice;  // 无税单价
    @RecognitionConvert(keys = {"quantity", "num", "QuantityOfGoodsOrServices"})
    @CheckConvert(keys = {"num", "fpjysl", "sl"})
    private BigDecimal num;  // 商品数量
    /**
     * CheckConvert lists both "taxRate" and "taxrate", and RecognitionConvert lists "tax_rate",
     * "taxRate" and "TaxRate".
     */
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;  // 税率
    /**
     * unit has a single RecognitionConvert key, "UnitOfGoodsOrServices"; the shorter "unit" key
     * appears only under CheckConvert.
     */
    @CheckConvert(keys = {"unit", "dw", "jldw"})
    @RecognitionConvert(keys = "UnitOfGoodsOrServices")  // 单位
    private String unit;
    /**
     * detailAmount and taxAmount are stored independently; nothing here adds them or checks
     * taxAmount against detailAmount times taxRate.
     */
    @RecognitionConvert(keys = {"total", "detailAmount", "AmountExcludingTax"})  // 金额
    @CheckConvert(keys = {"detailAmount", "je"})
    private BigDecimal detailAmount;
    @RecognitionConvert(keys = {"tax", "taxAmount", "TaxAmount"})
    @CheckConvert(keys = {"taxAmount", "se"})
    private BigDecimal taxAmount;  // 税额

    /**
     * discountType has no annotation, so it is filled only through setDiscountType.
     */
    private String discountType;  //"折扣性质"

    @CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
    private String zeroTaxRateFlag;  //零税率标识



    private String preferentialPolicy;  //"优惠政策标识"

    private String vatException;// 增值税特殊管理标识

    private String versionNo;  // 商品税收分类编码版本号

    /**
     * Accessors store and return references unchanged, null included, with no validation.
     */
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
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

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getPreferentialPolicy() {
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getVatException() {
        return vatException;
    }

    public void setVatException(String vatException) {
        this.vatException = vatException;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

}
