package kd.imc.rim.common.constant;

/**
 * Attachment constants.
 */
public class AttachConstant {

    /**
     * Id of the sale-list (销货清单) attachment category. It is a boxed Long because it is compared
     * with the category id read from the attachment data.
     */
    public static final Long ATTACH_LIST_CATEGORY_ID = 1001L;
}
