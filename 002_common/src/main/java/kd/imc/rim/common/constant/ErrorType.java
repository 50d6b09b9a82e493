/*
 * Enumerates result and error codes with localized messages that callers return or raise, pairing
 * each string code with a MultiLangEnumBridge built from a default text, a resource key and the
 * resource name. The enum offers no lookup by code, so callers take a constant directly and read
 * getCode() and getName().
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum ErrorType {
    /**
     * Codes are strings, not numbers: "0201" keeps its leading zero and lengths run from four to
     * five digits, so compare them as text.
     */
    SUCCESS("0000", new MultiLangEnumBridge("成功", "ErrorType_0", "imc-rim-common")),
    FAIL("9999", new MultiLangEnumBridge("失败", "ErrorType_1", "imc-rim-common")),

    PARAM_NULL("2001", new MultiLangEnumBridge("参数为空", "ErrorType_2", "imc-rim-common")),
    PARAM_ERROR("2002", new MultiLangEnumBridge("参数错误", "ErrorType_3", "imc-rim-common")),

    ALL_REPEAT("3002", new MultiLangEnumBridge("全部重复报销", "ErrorType_4", "imc-rim-common")),
    PART_REPEAT("3003", new MultiLangEnumBridge("部分重复报销", "ErrorType_5", "imc-rim-common")),
    NO_ACCESS("3004", new MultiLangEnumBridge("当前组织没有发票云收票特性分组许可，请联系管理员", "ErrorType_6", "imc-rim-common")),
    TAX_NO_NULL("0201", new MultiLangEnumBridge("当前组织未配置税号，请在发票云-基础资料-企业管理中配置", "ErrorType_7", "imc-rim-common")),
    NEED_LOGIN("99711", new MultiLangEnumBridge("需要手工登录", "ErrorType_8", "imc-rim-common")),
    ALl_E_LOGIN_FAIL("99712", new MultiLangEnumBridge("登录失败", "ErrorType_9", "imc-rim-common")),
    ALL_E_CLIENT_SHUTDOWN("1000", new MultiLangEnumBridge("发票智慧管家客户端未启动，请启动客户端", "ErrorType_10", "imc-rim-common")),
    ALL_E_TOKEN_FAIL("1300", new MultiLangEnumBridge("token已经失效", "ErrorType_11", "imc-rim-common")),

    TAXNO_NULL("3201", new MultiLangEnumBridge("税号为空", "ErrorType_20", "imc-rim-common")),
    DKTYPE_NULL("3202", new MultiLangEnumBridge("税号对应的收票通道为空", "ErrorType_21", "imc-rim-common")),

    STATUS_HANDLING("6910", new MultiLangEnumBridge("异步任务处理中，请稍后再查询", "ErrorType_12", "imc-rim-common")),
    STATUS_TIMEOUT("6004", new MultiLangEnumBridge("接口连接超时", "ErrorType_13", "imc-rim-common")),
    LQ_SERVICE_ERROR("69500", new MultiLangEnumBridge("服务接入异常，请联系管理员", "ErrorType_22", "imc-rim-common")),
    LQ_NONSUPPORT("3104", new MultiLangEnumBridge("乐企不支持此功能", "ErrorType_14", "imc-rim-common")),
    /**
     * ETAX_HANDLING_1 and ETAX_HANDLING share the same message but keep distinct codes, 1307 and
     * 1309, and distinct resource keys, so callers can tell them apart only by code.
     */
    ETAX_HANDLING_1("1307", new MultiLangEnumBridge("任务处理中，请稍后再试", "ErrorType_1307", "imc-rim-common")),
    ETAX_HANDLING("1309", new MultiLangEnumBridge("任务处理中，请稍后再试", "ErrorType_1309", "imc-rim-common")),
    DKDJ_NONSUPPORT("3105", new MultiLangEnumBridge("不支持代扣代缴完税凭证勾选操作", "ErrorType_15", "imc-rim-common")),
    AGRIC_HANDLE_NONSUPPORT("3106", new MultiLangEnumBridge("该组织不支持农产品处理操作", "ErrorType_17", "imc-rim-common")),
    AGRIC_DOWN_NONSUPPORT("3107", new MultiLangEnumBridge("该组织不支持待处理农产品发票下载操作", "ErrorType_18", "imc-rim-common")),

    REPEAT_SAVE_INVOICE("3111", new MultiLangEnumBridge("同一发票不能并发入库", "ErrorType_16", "imc-rim-common")),
    ;

    /**
     * Every code among the constants is distinct, so matching a received code against getCode()
     * hits at most one constant.
     */
    private String code;
    private MultiLangEnumBridge bridge;

    ErrorType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The message is loaded through the bridge on each call rather than stored in the enum.
     */
    public String getName() {
        return bridge.loadKDString();
    }

}
