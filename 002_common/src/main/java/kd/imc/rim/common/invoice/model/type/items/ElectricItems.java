/*
 * Holds one invoice line item as a mutable bean of fourteen private fields, each exposed by a
 * getter and setter with no validation or computation. Nine fields, from goodsName to taxAmount,
 * carry both CheckConvert and RecognitionConvert key lists. zeroTaxRateFlag carries only
 * CheckConvert, and discountType, preferentialPolicy, vatException and versionNo carry no
 * annotation. The same fourteen fields appear in OrdinaryItems and SpecialItems, which differ
 * mainly in the key strings listed.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

@SuppressWarnings("unused")
public class ElectricItems {
    //电子普通

    @RecognitionConvert(keys = {"name", "goodsName", "ItemName"})
    @CheckConvert(keys = {"goodsName", "hwhyslwfwmc"}) // 商品名称
    private String goodsName;

    @CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbbm", "spbm"})
    @RecognitionConvert(keys = {"goodsCode", "TaxClassificationCode"})  // 商品代码
    private String goodsCode;

    /**
     * Both annotations list the field name specModel itself as a key, alongside other spellings.
     */
    @CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
    @RecognitionConvert(keys = {"specification", "specModel", "specificationModel"})  // 规格型号
    private String specModel;

    /**
     * Key lists mix the field name, capitalised variants such as "UnPrice", and short lowercase
     * codes. The CheckConvert and RecognitionConvert sets differ: "price" appears in both, but
     * "dj" appears only under CheckConvert.
     */
    @CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
    @RecognitionConvert(keys = {"price", "unitPrice", "UnPrice"})  // 单价
    private BigDecimal unitPrice;  // 无税单价
    @CheckConvert(keys = {"num", "fpjysl", "sl"})
    @RecognitionConvert(keys = {"quantity", "num", "Quantity"})
    private BigDecimal num;  // 商品数量
    /**
     * Both "taxRate" and "taxrate" are listed, so spellings that differ only in case appear as
     * separate keys.
     */
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;  // 税率
    @CheckConvert(keys = {"unit", "dw", "jldw"})
    @RecognitionConvert(keys = {"unit", "MeaUnits"})  // 单位
    private String unit;
    /**
     * detailAmount holds the line amount separately from unitPrice and num; no method here
     * multiplies them or checks them against each other.
     */
    @CheckConvert(keys = {"detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "Amount"})  // 金额
    private BigDecimal detailAmount;
    @CheckConvert(keys = {"taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "taxAmount", "ComTaxAm"})
    private BigDecimal taxAmount;  // 税额
    /**
     * discountType, preferentialPolicy, vatException and versionNo have no annotation and change
     * only through their setters.
     */
    private String discountType;  //"折扣性质"
    @CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
    private String zeroTaxRateFlag;


    private String preferentialPolicy;  //"优惠政策标识"
    private String vatException;// 增值税特殊管理标识

    private String versionNo;  // 商品税收分类编码版本号

    /**
     * Each setter stores the given reference as is, null included. BigDecimal values are
     * immutable, so a stored amount stays the same unless its setter is called again.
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
