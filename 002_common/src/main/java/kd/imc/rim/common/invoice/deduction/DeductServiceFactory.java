/*
 * Maps channel entry ids "1" to "6" to concrete implementations of deduction, deduction-select,
 * agricultural-handling, invoice-download and async-query services. The deduction, select and
 * download factories fall back to the Holytax implementation for unknown or null ids. The
 * recording, agricultural and async factories return null for ids they do not support, so their
 * callers must check for null. Each call builds a new instance, and nothing is cached.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.collector.impl.AisinoInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.HolytaxInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.NewEtaxInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.ShuipanNewInvoiceDownService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.BwAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncAgrichandleService;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewAsyncAgrichandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;

/**
 * 抵扣对象创建工厂
 * 
 */

public class DeductServiceFactory {

	/**
	 *用途确认根据项参id创建不同对接方式的服务实例
	 *
	 * @param entryId 项参id
	 * @return service
	 */
	public static DeductService newInstanceForDeduct(String entryId, Long orgId,
			AbstractFormPlugin plugin) {
		// The plugin argument is ignored; only entryId and orgId reach the service.
		return newInstanceForDeduct(entryId, orgId);
	}

	/**
	 *用途确认根据项参id创建不同对接方式的服务实例
	 *
	 * @param entryId 项参id
	 * @return service
	 */
	public static DeductService newInstanceForDeduct(String entryId, Long orgId) {
		// Calling equals on the literal keeps a null entryId from throwing, and null then falls
		// through to the default.
		if ("1".equals(entryId)) {
			return new ShuipanNewDeductService(orgId);
		}
		if ("2".equals(entryId)) {
			return new HolytaxDeductService(orgId);
		}
		if ("3".equals(entryId)) {
			return new AisinoDeductService(orgId);
		}
		if ("4".equals(entryId)) {
			return new NewEtaxDeductService(orgId);
		}
		if ("5".equals(entryId)) {
			return new LqDeductService(orgId);
		}
		if ("6".equals(entryId)) {
			return new BwDeductService(orgId);
		}
		// Unknown ids get the same Holytax service as "2".
		return new HolytaxDeductService(orgId);
	}


	/**
	 *根据项参id创建不同对接方式的抵扣查询对象
	 */
	public static DeductSelectService newInstanceForDeductSelect(String entryId) {
		if ("1".equals(entryId)) {
			return new ShuipanNewDeductSelectService();
		}
		if ("2".equals(entryId)) {
			return new HolytaxDeductSelectService();
		}
		if ("3".equals(entryId)) {
			return new AisinoDeductSelectService();
		}
		if ("4".equals(entryId)) {
			return new NewEtaxDeductSelectService();
		}
		if ("5".equals(entryId)) {
			return new LqDeductSelectService();
		}
		if ("6".equals(entryId)) {
			return new BwDeductSelectService();
		}
		return new HolytaxDeductSelectService();
	}

	/**
	 *根据项参id创建不同对接方式的农产品收购发票处理对象
	 */
	public static AgricInvoiceHandleService newInstanceForAgricInvoiceHandle(String entryId) {
		// Only ids "5" and "4" have agricultural handlers; any other id yields null.
		if ("5".equals(entryId)) {
			return new LqAgricInvoiceHandleService();
		}
		if ("4".equals(entryId)) {
			return new NewAgricInvoiceHandleService();
		}
		return null;
	}
	/**
	 *根据项参id创建不同对接方式的发票采集对象
	 */
	public static InvoiceMainInfoDownService newInstanceForInvoiceMainInfoDown(String entryId, Long currentOrgId,
			AbstractFormPlugin plugin) {
		// Only ids "1" to "4" have download services. Ids "5", "6" and unknown ids get the Holytax
		// default.
		if ("1".equals(entryId)) {
			return new ShuipanNewInvoiceDownService(currentOrgId);
		}
		if ("2".equals(entryId)) {
			return new HolytaxInvoiceDownService(currentOrgId);
		}
		if ("3".equals(entryId)) {
			return new AisinoInvoiceDownService(currentOrgId);
		}
		if ("4".equals(entryId)) {
			return new NewEtaxInvoiceDownService(currentOrgId);
		}
		return new HolytaxInvoiceDownService(currentOrgId);
	}

	/**
	 *获取入账操作对象
	 */
	public static DeductService newInstanceForRecordedHandle(String entryId) {
		if ("4".equals(entryId)) {
			// Takes the org id from the current RequestContext rather than from a parameter, so a
			// request context must exist on this thread.
			return new NewEtaxDeductService(RequestContext.get().getOrgId());
		}
		if ("5".equals(entryId)) {
			return new LqDeductService(RequestContext.get().getOrgId());
		}
		return null;
	}

	/**
	 *获取异步入账查询结果
	 */
	public static AsyncDeductSelectService newInstanceForAsyncQueryResultRecorded(
			String entryId) {
		// Only ids "4" and "5" support async recorded-result queries; other ids give null.
		if ("4".equals(entryId)) {
			return new NewEtaxAsyncDeductSelectService();
		}
		if ("5".equals(entryId)) {
			return new LqAsyncDeductSelectService();
		}
		return null;
	}

	/**
	 *获取异步勾选查询
	 */
	public static AsyncDeductSelectService newInstanceForAsyncDeductSelect(String entryId) {
		// Covers all six ids. Because each test is an exact match, the order of the checks does
		// not change the result; unknown ids give null.
		if ("3".equals(entryId)) {
			return new AisinoAsyncDeductSelectService();
		}
		if ("5".equals(entryId)) {
			return new LqAsyncDeductSelectService();
		}
		if ("2".equals(entryId)) {
			return new HolytaxAsyncDeductSelectService();
		}
		if ("4".equals(entryId)) {
			return new NewEtaxAsyncDeductSelectService();
		}
		if ("1".equals(entryId)) {
			return new ShuipanNewAsyncDeductSelectService();
		}
		if ("6".equals(entryId)) {
			return new BwAsyncDeductSelectService();
		}
		return null;
	}

	/**
	 * Only ids "5" and "4" support async agricultural result queries; other ids give null.
	 */
	public static AsyncDeductSelectService newInstanceForAsyncAgricHandle(String entryId) {
		if ("5".equals(entryId)) {
			return new LqAsyncAgrichandleService();
		}
		if ("4".equals(entryId)) {
			return new NewAsyncAgrichandleService();
		}
		return null;

	}

}
