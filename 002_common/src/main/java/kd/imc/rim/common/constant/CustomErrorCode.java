package kd.imc.rim.common.constant;

/**
 * @Description: 当前类做个约定，用于后台使用自定义变量来抛出业务异常
 */
public class CustomErrorCode {

    /**
     * 非法参数
     */
    public static final String CHECK = "check";

    /**
     * 乐企查询不支持
     */
    public static final String LQ_SELECT_QUERY = "lq_select_query";

    /**
     * 乐企统计跟查询不可用
     */
    public static final String LQ_STATISTICS_QUERY = "lq_statistics_query";

    /**
     * 乐企统计查询不可用
     */
    public static final String LQ_STATISTICS_CONFIRM_QUERY = "lq_statistics_confirm_query";

    /**
     * 发票打标不可用
     */
    public static final String LQ_SPECIAL_TYPE_MARK = "lq_special_type_mark";

    /**
     * 农产品处理不可用
     */
    public static final String LQ_AGRIC_HANDLE = "lq_agric_handle";


}
