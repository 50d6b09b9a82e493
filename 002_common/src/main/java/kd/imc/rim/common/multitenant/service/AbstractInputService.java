/*
 * Declares the invoice-pool queries used for invoice input, expense documents and archive lookup,
 * all taking and returning plain maps. It picks the implementation when an instance is created.
 * newInstance returns InputRemoteService when the multi-tenant flag is set, and InputLocalService
 * otherwise.
 */
package kd.imc.rim.common.multitenant.service;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.multitenant.service.impl.InputLocalService;
import kd.imc.rim.common.multitenant.service.impl.InputRemoteService;

/**
 * @desc 输入发票，费控单据携带发票至报账单,进项查询发票池服务接口
 */
public abstract class AbstractInputService {

    /**
     * 生成实例
     */
    public static AbstractInputService newInstance() {
        // The mode is checked on every newInstance call through a fresh MultiTenantService, so
        // configuration changes apply to the next instance.
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            return new InputRemoteService();
        }
        return new InputLocalService();
    }

    /**
     * 查询编号
     */
    public abstract Map<String, String> queryInvoiceSerialNo(List<Map<String, String>> param);
    /**
     * 提交校验
     */
    public abstract Map<String, Object> invoiceRecognitionCheck(Map<String, Object> param);

	/**
	 * 查询发票，通过发票代码+发票号码
	 */
    public abstract Map<String, Object> queryInvoice(Map<String, Object> param);

    /**
     * @Description 根据费用单据ID查询
     **/
    public abstract Map<String, Object> queryInvoiceByExpenseId(String expenseId);

    /**
     * @Description 根据费用单据ID查询发票
     **/
    public abstract Map<String, Object> queryInvoiceByExpense(Map<String,String> map);


    /**
     * @Description 根据档案号查询信息
     **/
    public abstract Map<String, Object> queryByArchive(Map<String,String> params);
}
