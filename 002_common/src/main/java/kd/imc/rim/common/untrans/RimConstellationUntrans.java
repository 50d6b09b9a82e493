/*
 * Holds fixed Chinese text as public constants so other code can name it instead of repeating
 * literals: invoice and document type words, status words, spreadsheet column headers, template
 * file names, regular expressions and the digit and unit tables for writing an amount in words.
 * The class has no methods and no fields other than these; every member is static and final.
 * String and char members are compile-time constants, so javac copies their values into each class
 * that reads them, and a changed value takes effect there only after that class is recompiled. The
 * two arrays are ordinary objects read at run time. Many names carry the same text, yet each is a
 * separate constant, so editing one leaves its twins unchanged.
 */
package kd.imc.rim.common.untrans;

/**
 * The part of a name before the underscore groups constants under a shared prefix, and the
 * three-digit suffix only tells them apart. Suffixes need not be consecutive or in order, as the
 * collect-type group shows, and fields are always looked up by name, so their order in the file
 * has no effect.
 */
public class RimConstellationUntrans {

    /**
     * Java compares strings by exact code units, so any comparison against these values depends on
     * every character, including full-width versus half-width forms and spaces.
     */
    public static final String FpzsMainService_100 = "人民币";
    public static final String FpzsMainService_101 = "移动端采集";

    /**
     * Telecom service category names, running from the broad class down to specific sub-services,
     * followed by two education words (kindergarten, childcare fee). As plain strings they carry
     * no hierarchy, so any parent-child link between them lives outside this class.
     */
    public static final String RecognitionCheckParentTask_100 = "电信服务";
    public static final String RecognitionCheckParentTask_101 = "基础电信服务";
    public static final String RecognitionCheckParentTask_102 = "语音通话服务";
    public static final String RecognitionCheckParentTask_103 = "出租或出售网络元素";
    public static final String RecognitionCheckParentTask_104 = "增值电信服务";
    public static final String RecognitionCheckParentTask_105 = "短信和彩信服务";
    public static final String RecognitionCheckParentTask_106 = "电子数据和信息的传输及应用服务";
    public static final String RecognitionCheckParentTask_107 = "互联网接入服务";
    public static final String RecognitionCheckParentTask_108 = "广播电视信号传输服务";
    public static final String RecognitionCheckParentTask_109 = "卫星电视信号落地转接服务";
    public static final String RecognitionCheckParentTask_110 = "其他增值电信服务";
    public static final String RecognitionCheckParentTask_111 = "幼儿园";
    public static final String RecognitionCheckParentTask_112 = "保教费";

    public static final String RuiqiRecognitionService_100 = "公司";

    public static final String InvoiceCollectCheckFailPlugin_100 = "收票管理";
    public static final String InvoiceCollectEnterPlugin_100 = "编辑按钮";
    /**
     * The template file names include the .xlsx extension, so code that appends its own extension
     * to them would produce a doubled suffix.
     */
    public static final String InvoiceCollectPlugin_100 = "发票查验模板.xlsx";
    public static final String InvoiceCollectPlugin_101 = "全票池引入模板.xlsx";
    public static final String InvoiceCollectPlugin_102 = "发票助手4";

    /**
     * 否 and 是 are the words for no and yes, kept as whole words. 102 means locked, and 104 to 108
     * read non-taxable item, tax-exempt item, collective welfare, abnormal loss and personal
     * consumption.
     */
    public static final String ExcelInvoiceImportUtil_100 = "否";
    public static final String ExcelInvoiceImportUtil_101 = "是";
    public static final String ExcelInvoiceImportUtil_102 = "锁定";
    public static final String ExcelInvoiceImportUtil_104 = "非应税项目";
    public static final String ExcelInvoiceImportUtil_105 = "免税项目";
    public static final String ExcelInvoiceImportUtil_106 = "集体福利";
    public static final String ExcelInvoiceImportUtil_107 = "非正常损失";
    public static final String ExcelInvoiceImportUtil_108 = "个人消费";

    public static final String ExcelInvoiceUploadHelper_100 = "发票代码";
    /**
     * A contains test for 退票费 does not match 退票手续费, because 手续 sits between 退票 and 费, so each of
     * these three fee words has to be checked on its own.
     */
    public static final String ExcelInvoiceUploadHelper_101 = "改签费";
    public static final String ExcelInvoiceUploadHelper_102 = "退票费";
    public static final String ExcelInvoiceUploadHelper_103 = "退票手续费";
    public static final String ExcelInvoiceUploadHelper_104 = "发票基础信息";
    public static final String ExcelInvoiceUploadHelper_105 = "信息汇总表";

    /**
     * Names of the VAT electronic special invoice and ordinary invoice, a non-tax revenue payment
     * notice, a bank receipt, and the word for domestic.
     */
    public static final String RimConstellationUntrans_100 = "增值税电子专用发票";
    public static final String RimConstellationUntrans_101 = "增值税电子普通发票";
    public static final String RimConstellationUntrans_102 = "非税收入缴款书";
    public static final String RimConstellationUntrans_103 = "回单";
    public static final String RimConstellationUntrans_104 = "国内";

    /**
     * Short marker words meaning list, see attached and details.
     */
    public static final String RecognitionCheckHelper_100 = "清单";
    public static final String RecognitionCheckHelper_101 = "详见";
    public static final String RecognitionCheckHelper_102 = "明细";

    /**
     * 耗时 means elapsed time. 105 to 107 repeat the ticket fee words of the upload-helper group,
     * and 108 to 111 are place words. 站 is one character and is contained in 火车站, so a contains
     * test on 站 also succeeds for any text holding 火车站.
     */
    public static final String InvoiceCollectService_102 = "耗时";
    public static final String InvoiceCollectService_105 = "改签费";
    public static final String InvoiceCollectService_106 = "退票费";
    public static final String InvoiceCollectService_107 = "退票手续费";
    public static final String InvoiceCollectService_108 = "机场";
    public static final String InvoiceCollectService_109 = "站";
    public static final String InvoiceCollectService_110 = "火车站";
    public static final String InvoiceCollectService_111 = "交通";

    /**
     * The first value ends with a full-width comma, a space and more text, so it is a message
     * fragment rather than a label, and its spacing is part of the constant.
     */
    public static final String InvoiceExcelImportTask_100 = "数电票长度满足20位要求， 数电票号码";
    public static final String InvoiceExcelImportTask_101 = "当前发票的签收状态";
    public static final String InvoiceExcelImportTask_102 = "当前的发票号";
    public static final String InvoiceExcelImportTask_103 = "发票代码";
    public static final String InvoiceExcelImportTask_104 = "序列号";

    /**
     * Financial-style digits indexed by numeric value: element 0 is zero and element 9 is nine, so
     * digit d maps to element d. Any index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     * final fixes only the array reference, so every reader shares the same ten elements.
     */
    public static final String[] InvoiceSalesListService_100 = { "零", "壹", "贰", "叁", "肆",
            "伍", "陆", "柒", "捌", "玖" };

    /**
     * Place-unit characters indexed from the smallest place: 0 is fen (0.01), 1 is jiao (0.1) and
     * 2 is yuan (1), followed by ten, hundred and thousand, and so on up to 17. The
     * ten-hundred-thousand trio repeats under ten-thousand, hundred-million and 兆, so 拾 sits at
     * indices 3, 7, 11 and 15. Paired by place with the digit table, 12.34 gives digits 1, 2, 3
     * and 4 at places 3, 2, 1 and 0, which reads 壹拾贰元叁角肆分. The 18 entries cover sixteen integer
     * digits plus two decimals.
     */
    public static final String[] InvoiceSalesListService_101 = { "分", "角", "元", "拾", "佰",
            "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟", "兆",
            "拾", "佰", "仟" };

    /**
     * These are char, not String: 整 means whole and 负 means negative. Concatenated to a String
     * with +, each adds one character, but added to another char or an int it takes part in
     * integer arithmetic instead.
     */
    public static final char InvoiceSalesListService_102 = '整';
    public static final char InvoiceSalesListService_103 = '负';
    /**
     * The complete phrase for zero yuan, two characters long.
     */
    public static final String InvoiceSalesListService_104 = "零元";
    /**
     * A date pattern in the letter syntax shared by SimpleDateFormat and DateTimeFormatter: yyyy
     * is the four-digit year, MM the zero-padded month and dd the zero-padded day. The Chinese
     * characters are not pattern letters, so they are copied literally. MM must stay upper case,
     * because lower-case mm means minutes.
     */
    public static final String InvoiceSalesListService_105 = "yyyy年MM月dd日";

    /**
     * Two sheet names, then the words for exempt, non-taxable, tax bureau and issued on behalf.
     * The first two match ExcelInvoiceUploadHelper_104 and _105 in text but are separate
     * constants.
     */
    public static final String TaxInvoiceExcelImportTask_100 = "发票基础信息";
    public static final String TaxInvoiceExcelImportTask_101 = "信息汇总表";
    public static final String TaxInvoiceExcelImportTask_102 = "免税";
    public static final String TaxInvoiceExcelImportTask_103 = "不征税";
    public static final String TaxInvoiceExcelImportTask_104 = "税务局";
    public static final String TaxInvoiceExcelImportTask_105 = "代开";

    public static final String TrainEleSaveService_100 = "售";
    public static final String TrainEleSaveService_101 = "退";

    public static final String InvoiceSaveService_100 = "号码";
    public static final String InvoiceSaveService_101 = "发票代码";
    public static final String InvoiceSaveService_102 = "售";
    public static final String InvoiceSaveService_103 = "退";
    public static final String InvoiceSaveService_104 = "合计";
    public static final String InvoiceSaveService_105 = "详见";
    public static final String InvoiceSaveService_106 = "清单";
    public static final String InvoiceSaveService_108 = "未查验";

    /**
     * Under String.matches the pattern must cover the whole input, and the leading and trailing .*
     * turn it into a containment test for any listed word; a name ending in 有限公司, for example,
     * matches through 公司. A full-width parenthesis is matched as an ordinary character, while the
     * ASCII one needs the doubled backslash so the regex sees an escaped parenthesis rather than a
     * group opener. Without DOTALL, . does not match line terminators, so input that contains a
     * newline fails.
     */
    public static final String VerifyUtil_100 = ".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*";
    /**
     * Unlike the pattern above, the listed word must end the text: .* allows any prefix and $
     * anchors the alternatives at the end. A name ending in 面馆 therefore matches, but one with 面馆
     * only in the middle does not. Under matches() the $ repeats the implicit full-string anchor;
     * under find() it still enforces the ending.
     */
    public static final String VerifyUtil_101 = ".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$";
    /**
     * The alternatives are single-character suffixes, so this is the broadest of the three
     * patterns; for example, any name ending in 火车站 matches through 站.
     */
    public static final String VerifyUtil_102 = ".*(厂|店|部|局|会|所|院|行|站|社)$";

    /**
     * Headers 100 to 117 name invoice columns and 118 to 126 name columns for customs payment
     * notices, reusing several texts such as 序号, 勾选时间 and 税款所属期 under new names.
     */
    public static final String TaxExcelAuthResolverConstant_100 = "销售方纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_101 = "销售方纳税人名称";
    public static final String TaxExcelAuthResolverConstant_102 = "金额";
    public static final String TaxExcelAuthResolverConstant_103 = "税额";
    public static final String TaxExcelAuthResolverConstant_104 = "有效抵扣税额";
    public static final String TaxExcelAuthResolverConstant_105 = "票种";
    public static final String TaxExcelAuthResolverConstant_106 = "发票状态";
    public static final String TaxExcelAuthResolverConstant_107 = "勾选时间";
    public static final String TaxExcelAuthResolverConstant_108 = "发票风险等级";
    public static final String TaxExcelAuthResolverConstant_109 = "税款所属期";
    public static final String TaxExcelAuthResolverConstant_110 = "序号";
    public static final String TaxExcelAuthResolverConstant_111 = "发票来源";
    /**
     * The value joins two header labels with an ASCII comma. An equality check against a single
     * header cell matches neither label unless the text is first split on the comma, which yields
     * 数电票号码 and 全电发票号码.
     */
    public static final String TaxExcelAuthResolverConstant_112 = "数电票号码,全电发票号码";
    public static final String TaxExcelAuthResolverConstant_113 = "发票代码";
    public static final String TaxExcelAuthResolverConstant_114 = "发票号码";
    public static final String TaxExcelAuthResolverConstant_115 = "开票日期";
    public static final String TaxExcelAuthResolverConstant_116 = "纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_117 = "纳税人名称";
    public static final String TaxExcelAuthResolverConstant_118 = "序号";
    public static final String TaxExcelAuthResolverConstant_119 = "海关缴款书号码";
    public static final String TaxExcelAuthResolverConstant_120 = "填发日期";
    public static final String TaxExcelAuthResolverConstant_121 = "税款金额";
    public static final String TaxExcelAuthResolverConstant_122 = "有效抵扣税额";
    public static final String TaxExcelAuthResolverConstant_123 = "勾选时间";
    public static final String TaxExcelAuthResolverConstant_124 = "纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_125 = "税款所属期";
    public static final String TaxExcelAuthResolverConstant_126 = "纳税人名称";

    public static final String TaxExcelDeductResolverConstant_100 = "序号";
    /**
     * Headers that end in * carry the asterisk as literal text, so 开票日期* and 开票日期 are different
     * strings. 110 and 111 list each seller header both without and with the asterisk, separated
     * by a comma.
     */
    public static final String TaxExcelDeductResolverConstant_101 = "是否勾选*";
    public static final String TaxExcelDeductResolverConstant_102 = "数电票号码,全电发票号码";
    public static final String TaxExcelDeductResolverConstant_103 = "发票代码";
    public static final String TaxExcelDeductResolverConstant_104 = "发票号码";
    public static final String TaxExcelDeductResolverConstant_105 = "开票日期*";
    public static final String TaxExcelDeductResolverConstant_106 = "金额*";
    public static final String TaxExcelDeductResolverConstant_107 = "票面税额*";
    public static final String TaxExcelDeductResolverConstant_108 = "有效抵扣税额*";
    public static final String TaxExcelDeductResolverConstant_109 = "购买方识别号*";
    public static final String TaxExcelDeductResolverConstant_110 = "销售方纳税人名称,销售方纳税人名称*";
    public static final String TaxExcelDeductResolverConstant_111 = "销售方纳税人识别号,销售方纳税人识别号*";
    public static final String TaxExcelDeductResolverConstant_112 = "发票来源";
    public static final String TaxExcelDeductResolverConstant_113 = "票种*";
    public static final String TaxExcelDeductResolverConstant_114 = "发票状态";
    public static final String TaxExcelDeductResolverConstant_115 = "勾选时间";
    public static final String TaxExcelDeductResolverConstant_116 = "发票风险等级";
    public static final String TaxExcelDeductResolverConstant_117 = "税款所属期";
    public static final String TaxExcelDeductResolverConstant_118 = "勾选认证时间";
    public static final String TaxExcelDeductResolverConstant_119 = "不抵扣原因*";
    public static final String TaxExcelDeductResolverConstant_120 = "红字锁定标志";
    public static final String TaxExcelDeductResolverConstant_121 = "业务类型";

    /**
     * 100 to 126 are invoice-level headers. 127 to 151 begin with the same first eight headers and
     * then add line-item columns such as tax classification code, specification, quantity, unit
     * price and tax rate.
     */
    public static final String TaxExcelResolverConstant_100 = "序号";
    public static final String TaxExcelResolverConstant_101 = "发票代码";
    public static final String TaxExcelResolverConstant_102 = "发票号码";
    public static final String TaxExcelResolverConstant_103 = "数电票号码,全电发票号码";
    public static final String TaxExcelResolverConstant_104 = "销方识别号";
    public static final String TaxExcelResolverConstant_105 = "销方名称";
    public static final String TaxExcelResolverConstant_106 = "购方识别号";
    public static final String TaxExcelResolverConstant_107 = "购买方名称";
    public static final String TaxExcelResolverConstant_108 = "开票日期";
    public static final String TaxExcelResolverConstant_109 = "金额";
    public static final String TaxExcelResolverConstant_110 = "税额";
    public static final String TaxExcelResolverConstant_111 = "价税合计";
    public static final String TaxExcelResolverConstant_112 = "发票来源";
    public static final String TaxExcelResolverConstant_113 = "发票票种";
    public static final String TaxExcelResolverConstant_114 = "发票状态";
    public static final String TaxExcelResolverConstant_115 = "发票风险等级";
    public static final String TaxExcelResolverConstant_116 = "开票人";
    public static final String TaxExcelResolverConstant_117 = "备注";
    public static final String TaxExcelResolverConstant_118 = "校验码";
    public static final String TaxExcelResolverConstant_119 = "销售方地址、电话";
    public static final String TaxExcelResolverConstant_120 = "销售方开户行及账号";
    public static final String TaxExcelResolverConstant_121 = "购买方地址、电话";
    public static final String TaxExcelResolverConstant_122 = "购买方开户行及账号";
    public static final String TaxExcelResolverConstant_123 = "密码区";
    public static final String TaxExcelResolverConstant_124 = "机器编号";
    public static final String TaxExcelResolverConstant_125 = "收款人";
    public static final String TaxExcelResolverConstant_126 = "复核人";
    public static final String TaxExcelResolverConstant_127 = "序号";
    public static final String TaxExcelResolverConstant_128 = "发票代码";
    public static final String TaxExcelResolverConstant_129 = "发票号码";
    public static final String TaxExcelResolverConstant_130 = "数电票号码,全电发票号码";
    public static final String TaxExcelResolverConstant_131 = "销方识别号";
    public static final String TaxExcelResolverConstant_132 = "销方名称";
    public static final String TaxExcelResolverConstant_133 = "购方识别号";
    public static final String TaxExcelResolverConstant_134 = "购买方名称";
    public static final String TaxExcelResolverConstant_135 = "开票日期";
    public static final String TaxExcelResolverConstant_136 = "税收分类编码";
    public static final String TaxExcelResolverConstant_137 = "货物或应税劳务名称";
    public static final String TaxExcelResolverConstant_138 = "规格型号";
    public static final String TaxExcelResolverConstant_139 = "单位";
    public static final String TaxExcelResolverConstant_140 = "数量";
    public static final String TaxExcelResolverConstant_141 = "单价";
    public static final String TaxExcelResolverConstant_142 = "金额";
    public static final String TaxExcelResolverConstant_143 = "税率";
    public static final String TaxExcelResolverConstant_144 = "税额";
    public static final String TaxExcelResolverConstant_145 = "价税合计";
    public static final String TaxExcelResolverConstant_146 = "发票来源";
    public static final String TaxExcelResolverConstant_147 = "发票票种";
    public static final String TaxExcelResolverConstant_148 = "发票状态";
    public static final String TaxExcelResolverConstant_149 = "发票风险等级";
    public static final String TaxExcelResolverConstant_150 = "开票人";
    public static final String TaxExcelResolverConstant_151 = "备注";

    /**
     * The first eight values are short type keywords. 电子 and 专用发票 occur inside many longer invoice
     * names, so contains tests on them are broad, and the order in which such tests run decides
     * which one matches first.
     */
    public static final String HolytaxResolverConstant_100 = "二手车";
    public static final String HolytaxResolverConstant_101 = "通行费";
    public static final String HolytaxResolverConstant_102 = "海关";
    public static final String HolytaxResolverConstant_103 = "机动车";
    public static final String HolytaxResolverConstant_104 = "专用发票";
    public static final String HolytaxResolverConstant_105 = "电子";
    public static final String HolytaxResolverConstant_106 = "增值税普通发票";
    public static final String HolytaxResolverConstant_107 = "卷票";
    /**
     * From here the group holds header lists by content: general invoice columns, motor-vehicle
     * columns from 131, used-car columns from 157, customs payment notice columns from 182,
     * invoice line items from 201 and customs line items from 215.
     */
    public static final String HolytaxResolverConstant_108 = "序号";
    public static final String HolytaxResolverConstant_109 = "发票代码";
    public static final String HolytaxResolverConstant_110 = "发票号码";
    public static final String HolytaxResolverConstant_111 = "开票日期";
    public static final String HolytaxResolverConstant_112 = "发票状态";
    public static final String HolytaxResolverConstant_113 = "销售方税号";
    public static final String HolytaxResolverConstant_114 = "销售方名称";
    public static final String HolytaxResolverConstant_115 = "购买方税号";
    public static final String HolytaxResolverConstant_116 = "购买方名称";
    public static final String HolytaxResolverConstant_117 = "金额";
    public static final String HolytaxResolverConstant_118 = "税额";
    public static final String HolytaxResolverConstant_119 = "价税合计";
    public static final String HolytaxResolverConstant_120 = "校验码";
    public static final String HolytaxResolverConstant_121 = "销售方地址、电话";
    public static final String HolytaxResolverConstant_122 = "销售方开户行及账号";
    public static final String HolytaxResolverConstant_123 = "购买方地址、电话";
    public static final String HolytaxResolverConstant_124 = "购买方开户行及账号";
    public static final String HolytaxResolverConstant_125 = "密码区";
    public static final String HolytaxResolverConstant_126 = "备注";
    public static final String HolytaxResolverConstant_127 = "机器编号";
    public static final String HolytaxResolverConstant_128 = "开票人";
    public static final String HolytaxResolverConstant_129 = "收款人";
    public static final String HolytaxResolverConstant_130 = "复核人";
    public static final String HolytaxResolverConstant_131 = "购买方单位";
    public static final String HolytaxResolverConstant_132 = "机打号码";
    public static final String HolytaxResolverConstant_133 = "机器编码";
    public static final String HolytaxResolverConstant_134 = "收款员";
    public static final String HolytaxResolverConstant_135 = "身份证号码/组织机构代码";
    public static final String HolytaxResolverConstant_136 = "产地";
    public static final String HolytaxResolverConstant_137 = "合格证号";
    public static final String HolytaxResolverConstant_138 = "进口证明书号";
    public static final String HolytaxResolverConstant_139 = "商检单号";
    public static final String HolytaxResolverConstant_140 = "发动机号码";
    public static final String HolytaxResolverConstant_141 = "车辆识别代号/车架号码";
    public static final String HolytaxResolverConstant_142 = "销货单位名称";
    public static final String HolytaxResolverConstant_143 = "电话";
    public static final String HolytaxResolverConstant_144 = "销售方纳税人识别号";
    public static final String HolytaxResolverConstant_145 = "账号";
    public static final String HolytaxResolverConstant_146 = "地址";
    public static final String HolytaxResolverConstant_147 = "开户银行";
    public static final String HolytaxResolverConstant_148 = "增值税税率或征收率";
    public static final String HolytaxResolverConstant_149 = "增值税税额";
    public static final String HolytaxResolverConstant_150 = "主管税务机关";
    public static final String HolytaxResolverConstant_151 = "主管税务机关代码";
    public static final String HolytaxResolverConstant_152 = "不含税价";
    public static final String HolytaxResolverConstant_153 = "完税凭证号码";
    public static final String HolytaxResolverConstant_154 = "吨位";
    public static final String HolytaxResolverConstant_155 = "限乘人数";
    public static final String HolytaxResolverConstant_156 = "购买方纳税人识别号";
    public static final String HolytaxResolverConstant_157 = "买方单位/个人";
    public static final String HolytaxResolverConstant_158 = "买方单位代码/身份证号";
    public static final String HolytaxResolverConstant_159 = "买方单位/个人住址";
    public static final String HolytaxResolverConstant_160 = "买方电话";
    public static final String HolytaxResolverConstant_161 = "卖方单位/个人";
    public static final String HolytaxResolverConstant_162 = "卖方单位代码/身份证号";
    public static final String HolytaxResolverConstant_163 = "卖方单位/个人住址";
    public static final String HolytaxResolverConstant_164 = "卖方电话";
    public static final String HolytaxResolverConstant_165 = "车牌照号";
    public static final String HolytaxResolverConstant_166 = "登记证号";
    public static final String HolytaxResolverConstant_167 = "车辆类型";
    public static final String HolytaxResolverConstant_168 = "车架号/车辆识别代码";
    public static final String HolytaxResolverConstant_169 = "厂牌型号";
    public static final String HolytaxResolverConstant_170 = "转入地车辆管理所名称";
    public static final String HolytaxResolverConstant_171 = "车价合计";
    public static final String HolytaxResolverConstant_172 = "经营、拍卖单位";
    public static final String HolytaxResolverConstant_173 = "经营、拍卖单位地址";
    public static final String HolytaxResolverConstant_174 = "经营、拍卖单位税号";
    public static final String HolytaxResolverConstant_175 = "经营、拍卖单位开户银行、账号";
    public static final String HolytaxResolverConstant_176 = "经营、拍卖单位电话";
    public static final String HolytaxResolverConstant_177 = "二手车市场";
    public static final String HolytaxResolverConstant_178 = "二手车市场地址";
    public static final String HolytaxResolverConstant_179 = "二手车市场税号";
    public static final String HolytaxResolverConstant_180 = "二手车市场开户银行、账号";
    public static final String HolytaxResolverConstant_181 = "二手车市场电话";
    public static final String HolytaxResolverConstant_182 = "缴款书号码";
    public static final String HolytaxResolverConstant_183 = "填发日期";
    public static final String HolytaxResolverConstant_184 = "缴款单位一名称";
    public static final String HolytaxResolverConstant_185 = "缴款单位一税号";
    public static final String HolytaxResolverConstant_186 = "缴款单位二名称";
    public static final String HolytaxResolverConstant_187 = "缴款单位二税号";
    public static final String HolytaxResolverConstant_188 = "进口口岸代码";
    public static final String HolytaxResolverConstant_189 = "税款金额";
    public static final String HolytaxResolverConstant_190 = "收入机关";
    public static final String HolytaxResolverConstant_191 = "申请单位编码";
    public static final String HolytaxResolverConstant_192 = "报关单编号";
    public static final String HolytaxResolverConstant_193 = "贸易方式";
    public static final String HolytaxResolverConstant_194 = "预算科目代码";
    public static final String HolytaxResolverConstant_195 = "收款国库代码";
    public static final String HolytaxResolverConstant_196 = "合同号";
    public static final String HolytaxResolverConstant_197 = "运输工具";
    public static final String HolytaxResolverConstant_198 = "缴款期限";
    public static final String HolytaxResolverConstant_199 = "提运单号";
    public static final String HolytaxResolverConstant_200 = "数据来源";
    public static final String HolytaxResolverConstant_201 = "序号";
    public static final String HolytaxResolverConstant_202 = "发票代码";
    public static final String HolytaxResolverConstant_203 = "发票号码";
    public static final String HolytaxResolverConstant_204 = "税收分类编码";
    public static final String HolytaxResolverConstant_205 = "货物或应税劳务、服务名称";
    public static final String HolytaxResolverConstant_206 = "规格型号";
    public static final String HolytaxResolverConstant_207 = "单位";
    public static final String HolytaxResolverConstant_208 = "数量";
    public static final String HolytaxResolverConstant_209 = "单价";
    public static final String HolytaxResolverConstant_210 = "金额";
    public static final String HolytaxResolverConstant_211 = "税率";
    public static final String HolytaxResolverConstant_212 = "税额";
    public static final String HolytaxResolverConstant_213 = "项目";
    public static final String HolytaxResolverConstant_214 = "货物或应税劳务名称";
    public static final String HolytaxResolverConstant_215 = "序号";
    public static final String HolytaxResolverConstant_216 = "缴款书号码";
    public static final String HolytaxResolverConstant_217 = "税号信息";
    public static final String HolytaxResolverConstant_218 = "货物名称";
    public static final String HolytaxResolverConstant_219 = "完税价格";
    public static final String HolytaxResolverConstant_220 = "数量";
    public static final String HolytaxResolverConstant_221 = "单位";
    public static final String HolytaxResolverConstant_222 = "税率";
    public static final String HolytaxResolverConstant_223 = "税款金额";
    public static final String HolytaxResolverConstant_224 = "数据来源";

    /**
     * Cabin class names: first, business and economy.
     */
    public static final String AirConvertService_100 = "头等舱";
    public static final String AirConvertService_101 = "公务舱";
    public static final String AirConvertService_102 = "经济舱";

    public static final String InvoiceConvertService_100 = "国家税务";
    public static final String InvoiceConvertService_101 = "代开";

    public static final String GoodsCodeQueryService_100 = "其他";

    /**
     * Invoice status words. 部分红冲 and 全额红冲 both contain 红冲, so a contains test on 红冲 also succeeds
     * for partial and full red-letter reversal texts. 非正常 does not contain 异常.
     */
    public static final String TaxInvoiceConvertUtil_100 = "正常";
    public static final String TaxInvoiceConvertUtil_101 = "作废";
    public static final String TaxInvoiceConvertUtil_102 = "红冲";
    public static final String TaxInvoiceConvertUtil_103 = "失控";
    public static final String TaxInvoiceConvertUtil_104 = "异常";
    public static final String TaxInvoiceConvertUtil_105 = "非正常";
    public static final String TaxInvoiceConvertUtil_106 = "红字发票待确认";
    public static final String TaxInvoiceConvertUtil_107 = "部分红冲";
    public static final String TaxInvoiceConvertUtil_108 = "全额红冲";
    /**
     * The group is reluctant: in 发票代码123号码456 it captures 123, stopping at the first 号码 after
     * 发票代码, whereas a greedy (.*) would run to the last 号码. With find() the match may sit anywhere
     * in the text; with matches() the whole input would have to begin with 发票代码 and end with 号码.
     */
    public static final String TaxInvoiceConvertUtil_109 = "发票代码(.*?)号码";
    public static final String TaxInvoiceConvertUtil_110 = "发票代码";
    public static final String TaxInvoiceConvertUtil_111 = "代码";
    public static final String TaxInvoiceConvertUtil_112 = "号码";
    public static final String TaxInvoiceConvertUtil_113 = "税务局";
    public static final String TaxInvoiceConvertUtil_114 = "代开";

    public static final String UnzipAndAnalysisExcelService_100 = "进项";

    /**
     * Many of these are fragments: 部分 and 全额 each occur inside the longer status words of the
     * convert-util group. The kind words overlap too: 电子普通 and 普通 both occur in 增值税电子普通发票, and
     * 纸质发票 occurs in 数电纸质发票, so when contains tests run in sequence, the first one to succeed
     * decides the kind.
     */
    public static final String TaxExcelImportConstant_100 = "正常";
    public static final String TaxExcelImportConstant_101 = "作废";
    public static final String TaxExcelImportConstant_102 = "异常";
    public static final String TaxExcelImportConstant_103 = "红冲";
    public static final String TaxExcelImportConstant_104 = "部分";
    public static final String TaxExcelImportConstant_105 = "全额";
    public static final String TaxExcelImportConstant_106 = "待确认";
    public static final String TaxExcelImportConstant_107 = "电子普通";
    public static final String TaxExcelImportConstant_108 = "电子专用";
    public static final String TaxExcelImportConstant_109 = "电子发票";
    public static final String TaxExcelImportConstant_110 = "普通";
    public static final String TaxExcelImportConstant_111 = "专用";
    public static final String TaxExcelImportConstant_112 = "数电票";
    public static final String TaxExcelImportConstant_113 = "增值税普通发票";
    public static final String TaxExcelImportConstant_114 = "增值税专用发票";
    public static final String TaxExcelImportConstant_115 = "机动车";
    public static final String TaxExcelImportConstant_116 = "二手车";
    public static final String TaxExcelImportConstant_117 = "数电纸质发票";
    public static final String TaxExcelImportConstant_118 = "纸质发票";

    /**
     * Names of collection channels. 发票助手 is a prefix of InvoiceCollectPlugin_102, so startsWith or
     * contains checks on it also hold for that text.
     */
    public static final String CollectTypeConstant_100 = "收票管理";
    public static final String CollectTypeConstant_101 = "发票助手";
    public static final String CollectTypeConstant_102 = "税盘";
    public static final String CollectTypeConstant_107 = "电子税局下载";
    public static final String CollectTypeConstant_108 = "乐企下载";
    public static final String CollectTypeConstant_103 = "云票";
    public static final String CollectTypeConstant_104 = "微信卡包";
    public static final String CollectTypeConstant_105 = "第三方";
    public static final String CollectTypeConstant_106 = "PC上传";

    /**
     * The asterisks are literal characters of the string. Compiled as a regular expression, this
     * text would fail, because a leading * has nothing to repeat and Pattern throws
     * PatternSyntaxException.
     */
    public static final String DeductionConstant_100 = "*运输服务*";
    public static final String DeductionConstant_101 = "港澳台";
    public static final String DeductionConstant_102 = "国际";
    public static final String DeductionConstant_103 = "货物";

    /**
     * Three place names, a client-not-started message, the word for none, two platform names and
     * two risk labels (suspicious invoice, abnormal voucher).
     */
    public static final String DeductionUtils_100 = "香港";
    public static final String DeductionUtils_101 = "澳门";
    public static final String DeductionUtils_102 = "台湾";
    public static final String DeductionUtils_103 = "客户端未启动";
    public static final String DeductionUtils_104 = "无";
    public static final String DeductionUtils_105 = "增值税发票管理系统";
    public static final String DeductionUtils_106 = "电子发票服务平台";
    public static final String DeductionUtils_107 = "疑点发票";
    public static final String DeductionUtils_108 = "异常凭证";

    public static final String InOutputInvoiceDownServiceImpl_100 = "全电";
    public static final String InOutputInvoiceDownServiceImpl_101 = "任务号是否正确";

    public static final String LqInOutInvoiceDownServiceImpl_100 = "批次流水号不存在";

    public static final String HolytaxInputOutInvoiceApplyServiceImpl_100 = "全电试点企业";
    public static final String HolytaxInputOutInvoiceApplyServiceImpl_101 = "证书状态标记有误";
    public static final String HolytaxInputOutInvoiceApplyServiceImpl_102 = "未配置软证书";

    public static final String LqDeductService_100 = "其他";

    public static final String ReadyDudectSelectPlugin_100 = "预勾选模板.xlsx";

    public static final String DownloadCenterHelper_100 = "发票文件下载";

    public static final String BillDeleteService_100 = "api删除单据";

    public static final String BillSaveService_100 = "api保存单据";

    public static final String PushPcOperateService_100 = "发票助手H5导入单据";

    public static final String MsgCollectHomePlugin_100 = "发票";

    public static final String DeductOperateService_100 = "代办退税";

    public static final String ExportOperateService_100 = "不含明细";

    /**
     * Template file names that include the .xlsx extension; the two differ only after the hyphen.
     */
    public static final String SelectInvoiceExcelService_100 = "发票勾选引入模板-增值税.xlsx";
    public static final String SelectInvoiceExcelService_101 = "发票勾选引入模板-海关缴款书.xlsx";

    public static final String AbstractFpzsService_100 = "开票管理";

    public static final String FpzsLocalService_100 = "删除单据发票关系";
    public static final String FpzsLocalService_101 = "保存单据发票关系";

    public static final String FpyMultiApiService_100 = "附件不存在";

    public static final String StringRegUtils_100 = "代开企业";

    /**
     * Short fragments meaning list, belonging to VAT, page and the ordinal prefix, plus a
     * two-character piece; they are only substrings of longer text, not whole labels.
     */
    public static final String ItextPdfUtils_100 = "清单";
    public static final String ItextPdfUtils_101 = "所属增值税";
    public static final String ItextPdfUtils_102 = "页";
    public static final String ItextPdfUtils_103 = "第";
    public static final String ItextPdfUtils_104 = "者提";

    public static final String ConvertFieldUtil_100 = "国家税务";
    public static final String ConvertFieldUtil_101 = "代开";
    /**
     * 102 and 104 end with an ASCII colon, while 103 is the same label without one. Strings that
     * differ only by that colon are unequal, and a full-width colon in input would match neither.
     */
    public static final String ConvertFieldUtil_102 = "代开企业税号:";
    public static final String ConvertFieldUtil_103 = "代开企业名称";
    public static final String ConvertFieldUtil_104 = "代开企业名称:";
    public static final String ConvertFieldUtil_105 = "国际(I)";
    public static final String ConvertFieldUtil_106 = "不征";
    public static final String ConvertFieldUtil_107 = "零税率";
    /**
     * Under matches(), the text must contain 海关 somewhere before an ending of 专用缴款书; the two .*
     * allow any prefix and any gap between them.
     */
    public static final String ConvertFieldUtil_108 = ".*海关.*专用缴款书";
    /**
     * [(]? and [)]? make each ASCII parenthesis optional on its own, so under matches() text
     * ending in 票据电子, 票据(电子), 票据(电子 or 票据电子) passes. Full-width parentheses are different
     * characters and are not covered by these classes.
     */
    public static final String ConvertFieldUtil_109 = ".*票据[(]?电子[)]?";

    public static final String InputInvoiceConstant_100 = "失控";
    public static final String InputInvoiceConstant_101 = "不含税金额";
    public static final String InputInvoiceConstant_102 = "购方名称";
    public static final String InputInvoiceConstant_103 = "购方税号";
    public static final String InputInvoiceConstant_104 = "销方税号";

    /**
     * Operation labels for overwriting a voucher on save and for saving or deleting a voucher
     * link, parallel in form to FpzsLocalService_100 and _101.
     */
    public static final String VoucherService_100 = "凭证覆盖保存";
    public static final String VoucherService_101 = "保存凭证关系";
    public static final String VoucherService_102 = "删除凭证关系";

}
