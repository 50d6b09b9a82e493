/*
 * Holds one invoice line item with the same fourteen fields and plain accessors as ElectricItems,
 * differing in the key strings named by the annotations. Nine value fields carry both CheckConvert
 * and RecognitionConvert lists, zeroTaxRateFlag carries CheckConvert only, and the four remaining
 * flag and version fields carry none. No method computes or cross-checks values, so amount, price,
 * quantity and tax are stored exactly as set.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

@SuppressWarnings("unused")
public class OrdinaryItems {

    //蓝字普通
    @CheckConvert(keys = {"goodsName", "mc", "hwhyslwfwmc"})
    @RecognitionConvert(keys = {"goodsName", "name", "NameOfTaxableGoodsOrServices"})  // 商品名称
    private String goodsName;

    /**
     * The RecognitionConvert list names "TaxClassificationCode" first, whereas ElectricItems lists
     * "goodsCode" first; both classes include both keys.
     */
    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "spbm", "sphfwssflhbbm"})
    @RecognitionConvert(keys = {"TaxClassificationCode", "goodsCode"})  // 商品代码
    private String goodsCode;

    @CheckConvert(keys = {"specificationModel", "specModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "specModel"})  // 规格型号
    private String specModel;

    /**
     * RecognitionConvert keys here include long English names such as
     * "UnitPriceOfGoodsOrServices", in place of the short capitalised forms used in ElectricItems.
     */
    @CheckConvert(keys = {"unitPrice", "dj", "fpjydj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnitPriceOfGoodsOrServices"})  // 单价
    private BigDecimal unitPrice;  // 无税单价
    @CheckConvert(keys = {"num", "sl", "fpjysl"})
    @RecognitionConvert(keys = {"quantity", "num", "QuantityOfGoodsOrServices"})
    private BigDecimal num;  // 商品数量
    /**
     * Unlike ElectricItems and SpecialItems, this CheckConvert list has no lowercase "taxrate"
     * entry, only "taxRate" and "slv".
     */
    @CheckConvert(keys = {"taxRate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;  // 税率
    /**
     * RecognitionConvert for unit lists both "UnitOfGoodsOrServices" and "unit", whereas
     * SpecialItems lists only the long form.
     */
    @CheckConvert(keys = {"unit", "jldw", "dw"})
    @RecognitionConvert(keys = {"UnitOfGoodsOrServices", "unit"})  // 单位
    private String unit;
    /**
     * detailAmount is the amount keyed by "AmountExcludingTax" in recognition and is kept apart
     * from taxAmount; their sum is neither stored nor derived here.
     */
    @CheckConvert(keys = {"detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "AmountExcludingTax"})  // 金额
    private BigDecimal detailAmount;
    @CheckConvert(keys = {"taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "taxAmount", "TaxAmount"})
    private BigDecimal taxAmount;  // 税额

    private String discountType;  // 折扣性质
    /**
     * zeroTaxRateFlag is the only String flag here with keys, and it has no RecognitionConvert
     * list.
     */
    @CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
    private String zeroTaxRateFlag; //零税率标识

    private String preferentialPolicy;  //"优惠政策标识"

    private String vatException;// 增值税特殊管理标识

    private String versionNo; // 商品税收分类编码版本号


    /**
     * Getters and setters pass references straight through, accepting null and doing no trimming,
     * scaling or rounding of BigDecimal values.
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
