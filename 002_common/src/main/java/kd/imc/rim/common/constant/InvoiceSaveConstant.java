package kd.imc.rim.common.constant;

/**
 * Keys of the business parameters passed along when invoices are saved.
 */
public class InvoiceSaveConstant {

    /**
     * Key of the id of the user who saves the invoices.
     */
    public static final String OPERATE_USER_ID = "operate_user_id";
}
