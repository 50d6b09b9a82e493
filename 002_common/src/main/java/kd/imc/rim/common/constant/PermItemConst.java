/*
 * Holds the permission item identifiers as public string constants, grouped by the Chinese block
 * comments into general operations, tax storage deduction, invoice check import and list, mobile
 * entry, PC and mobile image areas, tax file download and invoice recording. The class has no
 * state and no methods. Each field is a compile-time constant, so Java copies its value into every
 * class that reads it, and a changed value reaches those classes only after they are recompiled.
 */
package kd.imc.rim.common.constant;

public class PermItemConst {
    /**
     * The ITEM_ constants cover generic document actions such as view, new, modify, delete, audit,
     * print and enable. Each constant is matched only by its exact string value.
     */
    public final static String ITEM_VIEW = "47150e89000000ac";
    public final static String ITEM_NEW = "47156aff000000ac";
    public final static String ITEM_MODIFY = "4715a0df000000ac";
    public final static String ITEM_DELETE = "4715e1f1000000ac";
    public final static String ITEM_DISABLE = "47160c2b000000ac";
    public final static String ITEM_AUDIT = "47162f66000000ac";
    public final static String ITEM_UNAUDIT = "47165e8e000000ac";
    public final static String ITEM_ENABLE = "4730fc5d000000ac";
    public final static String ITEM_OPENMAINPAGE = "4730fc9d000000ac";
    public final static String ITEM_PRINT = "4730fc9e000000ac";
    //提交
    public final static String ITEM_SUBMIT = "804f6478000000ac";
    //取消提交
    public final static String ITEM_UNSUBMIT = "80513207000000ac";
    //分配
    public final static String ITEM_ASSIGN = "80513208000000ac";
    //取消分配
    public final static String ITEM_UNASSIGN = "80513209000000ac";
    /*新权限项*/
    //下载
    public final static String ITEM_DOWNLOAD = "4730fc9f000007ae";
    //导入
    public final static String ITEM_IMPORT = "4730fc9f000003ae";
    //导出
    public final static String ITEM_EXPORT = "4730fc9f000004ae";

    /**
     * ITEM_EXPORT_01 and ITEM_EXPORT_HEAD hold values different from ITEM_EXPORT, so code that
     * uses one of them refers to a separate item from the plain export permission.
     */
    public final static String ITEM_EXPORT_01 = "1O2SPYDXPUDW";
    public final static String ITEM_EXPORT_HEAD = "29ROM/MNM/2K";

    /**
     * =========税务存储权限项模块start===================================
     */
    public final static String rim_deduction_cx = "1JF922TYAB3O";//存量进项税额抵扣模块（查询）
    /**
     * The three deduction constants here are the query items for the old stock deduction module,
     * its VAT voucher and the new deduction module, as their trailing comments label them.
     */
    public final static String rim_tax_deduction_cx = "1JF94HMHM=C5";//存量进项税额抵扣增值凭证（查询）
    public final static String rim_rim_deduction = "1JF99PN24IWY";//新进项税额抵扣模块（查询）

    /**
     * 发票查验模版
     */
    public final static String rim_pc_scanner = "1PAF9M===5VG";//扫描仪导入（增加|导出模板）
    public final static String rim_pc_scan_gun = "1PAFDMU3AIX/";//扫描枪导入（查验状态）
    public final static String rim_pc_excel = "1PAFGP5MO1NU";//Excel导入（增加|导出模板）
    /**
     * rim_inv_check_temp has the same trailing label as rim_pc_excel but a different value, so the
     * two constants name different items despite the matching description.
     */
    public final static String rim_inv_check_temp = "232T7GFDOWDW";//Excel导入（增加|导出模板）

    /**
     * 发票查验列表
     */
    public final static String rim_pc_upload = "1PAF60J9M7WZ";//其他系统回调
    public final static String rim_import_tax_excel = "2KWI8JKKG+35";//企业存量Excel导入
    public final static String rim_pc_input = "1PAF7SR=C+7R";//pc新增录入

    /**
     * 移动端发票录入菜单
     */
    public final static String rim_mobile_input = "1PAFLXB8W=PY";//移动端发票录入菜单分配权限
    /**
     * These constants sit under the mobile entry menu block, next to rim_mobile_input. They cover
     * paper receipt and unsign, company and personal stock entry, invoice import and its view,
     * template download and agricultural invoice confirmation.
     */
    public final static String rim_paper_receipt = "1VXP9=N6T3O6";//纸票领用
    public final static String rim_company_invoice = "1PAM=A8AGPM5";//企业存量录入
    public final static String rim_person_invoice = "1PAMBWYHD5D6";//个人存量录入
    public final static String rim_invoice_import = "251PPI92VIL5";//发票导入
    public final static String rim_paper_unsign = "2633TNGWR5RK";//纸票取消签收
    public final static String rim_view_inv_import = "263VK6XB31JH";//查看发票导入
    public final static String rim_download_invoice = "23+Y3P5F6LEE";//下载发票模板

    public final static String rim_agric_confirm = "49YMZ5ZV1DE4";//农产品发票确认


    /**
     * pc端云录影像分录
     */
    public final static String rim_pc_invoice = "2V028XVEL=BE";//发票区

    /**
     * rim_pc_oversea is the PC overseas image area. The constants that follow it are its entry
     * channels: file upload, phone upload, scanner, company stock, personal stock and manual
     * entry.
     */
    public final static String rim_pc_oversea = "2V023RWTG3GO";//PC端境外影像区
    public final static String rim_pc_oversea_file_upload = "2V02=F2VFXC/";//文件上传
    public final static String rim_pc_oversea_phone_upload = "2V02DSSXYZE2";//手机上传
    public final static String rim_pc_oversea_scanner = "2V02F7J10X/W";//扫描仪
    public final static String rim_pc_oversea_company = "2V02GK/BBYRJ";//企业存量
    public final static String rim_pc_oversea_person = "2V02HPSE7AGA";//个人存量
    public final static String rim_pc_oversea_enter = "48KY=B1YYV3F";//手工录入

    public final static String rim_pc_contract = "2V02J5HYVQMX";//pc端合同区
    public final static String rim_pc_contract_file_upload = "";//文件上传
    public final static String rim_pc_contract_phone_upload = "";//手机上传
    public final static String rim_pc_contract_scanner = "";//扫描仪
    public final static String rim_pc_contract_company = "";//企业存量
    public final static String rim_pc_contract_person = "";//个人存量

    //pc端附件区
    public final static String rim_pc_attach = "2V02Q0K5CRVZ";//附件区
    /**
     * The attachment area channels are upload, phone upload, manual entry and scanner. They follow
     * rim_pc_attach in the same way the overseas channels follow their area constant.
     */
    public final static String rim_pc_attach_upload = "1MG7VC679AW5";//文件上传
    public final static String rim_pc_attach_phone_upload = "2VK83M97B5Y7";//手机上传
    public final static String rim_pc_attach_person = "3YAT17BI+S3J";//手工录入
    public final static String rim_pc_attach_scanner = "2VK856A7BY50";//扫描仪

    /**
     * 移动端云录影像
     */
    //移动端发票区
    public final static String rim_mobile_invoice = "2V02R21X9BZ=";//移动端影像区（发票）
    /**
     * These are the channels of the mobile invoice image area: camera, QR scan, manual add,
     * message, email, pocket invoice and card wallet invoice.
     */
    public final static String rim_mob_invoice_camera = "2V02RZGF97HS";//拍照上传
    public final static String rim_mob_invoice_scan_qrcode = "2VJYQ1F5XMY6";//扫码获取
    public final static String rim_mob_invoice_hand_add = "2VJYV7=4R15=";//手动新增
    public final static String rim_mob_invoice_message = "2VJYWXXM0YZL";//获取消息
    public final static String rim_mob_invoice_email = "2VJYY7B7V5LS";//电子邮箱
    public final static String rim_mob_invoice_pocket = "2VJZ+AFK7RKV";//口袋发票
    public final static String rim_mob_invoice_wxcard = "34KSE51+66IU";//卡包发票
    //移动端境外区
    public final static String rim_mobile_oversea = "2V02ZG8+22N5";//移动端境外
    /**
     * The mobile overseas and attachment areas each list only camera and pocket invoice channels.
     */
    public final static String rim_mob_oversea_camera = "2V03+GI=OYGZ";//境外拍照上传
    public final static String rim_mob_oversea_pocket = "2V03/BKJ5EH3";//境外口袋发票
    //移动端附件区
    public final static String rim_mobile_attach = "2V030AI4TV34";//移动端影像区（附件）
    public final static String rim_mob_attach_camera = "2V031VW2NS9Q";//拍照上传
    public final static String rim_mob_attach_pocket = "2V03303Z+/X2";//口袋发票
    //移动端合同区
    public final static String rim_mobile_contract = "2VFRDCWOI8OQ";//移动端合同区

    public final static String rim_down_tax_file = "48EKVCB5B1WR"; //下载税务文件

    /**
     * 入账
     */
    //发票入账
    public final static String rim_recorded_commit = "4=GX4UAPWE=I";
    /**
     * The commit, update and revoke recording items have name suffixes matching the operate-type
     * strings recorded_commit, recorded_update and recorded_revoke that RecordedConstant compares
     * against.
     */
    public final static String rim_recorded_update = "4D4IQNPGQ6XP";
    public final static String rim_recorded_revoke = "4=GX84IW7SXY";
}
