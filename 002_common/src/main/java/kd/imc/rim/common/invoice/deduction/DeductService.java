/*
 * Defines the base for deduction-channel clients: subclasses must supply the tax-period query,
 * invoice collection, statistic-table, invoice check (gx) and drawback operations, while the
 * remaining operations default to null or a fixed "not supported" result. Login defaults to
 * success with loginType "1", so needOpenLoginPage stays false unless a subclass returns a
 * different login result. Tax periods pass through DeductionConstant: updateSkssq decides whether
 * queryTaxperiod is called, a returned skssq is stored with cacheSkssq, and otherwise the cached
 * value is read back. Subclasses share the orgId and plugin fields.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣统计表接口
 * 
 */
public abstract class DeductService {

	private static Log LOGGER = LogFactory.getLog(DeductService.class);

	protected AbstractFormPlugin plugin;
	protected Long orgId;
	/**
	 * Public and non-final, so subclasses or callers can change the per-submission limit from its
	 * default of 500.
	 */
	public int maxSizeRecorded = 500; // 每次入账条数限制

	/**
	 *
	 * 登录
	 * 
	 * @param param
	 *            通用入参
	 * @return response
	 */
	public JSONObject login(JSONObject param){return getDefultLoginResult();}

	/**
	 * All three login overloads ignore their arguments and return the default result.
	 */
	public JSONObject login(String keyid, String sessionKey, AbstractFormPlugin plugin) {return getDefultLoginResult();};

	public JSONObject login(String taxNo) {return getDefultLoginResult();};

	/**
	 * Wraps a data object holding loginType "1" in a success result; that value is what makes
	 * needOpenLoginPage return false for the default login.
	 */
	protected JSONObject getDefultLoginResult() {
		JSONObject data = new JSONObject();
		data.put("loginType", "1");
		return ResultContant.createSuccessJSONObject(data);
	}

	public boolean needOpenLoginPage(JSONObject data) {
		// True only when data is non-null, loginType is not "1" and etaxAccountType is exactly
		// "-1". For example, {loginType:"2", etaxAccountType:"-1"} gives true, while a missing
		// etaxAccountType gives false.
		return data != null && !"1".equals(data.getString("loginType")) && "-1".equals(data.getString("etaxAccountType"));
	}


	public void showLoginPage(JSONObject param,AbstractFormPlugin plugin,String callBackMethodName) {};

	/**
	 *清空登录状态
	 */
	public void clearLoginState(String orgId) {}

	/**
	 *同步获取税期
	 */
	public String syncGetTaxperiod(String taxNo) {
		LOGGER.info("同步获取税期" + taxNo);
		String taxPeriod = "";
		// A blank tax number returns the empty string without touching the cache.
		if (StringUtils.isBlank(taxNo)) {
			return taxPeriod;
		}
		// When updateSkssq returns true, the period is fetched remotely and cached. When it
		// returns false, the cached value is returned instead.
		boolean sync = DeductionConstant.updateSkssq(taxNo);
		if (sync) {
			JSONObject resultJson = queryTaxperiod(taxNo);
			if (ResultContant.isSuccess(resultJson)) {
				JSONObject data = resultJson.getJSONObject("data");
				if (data != null) {
					String ssq = data.getString("skssq");
					if (StringUtils.isNotEmpty(ssq)) {
						DeductionConstant.cacheSkssq(taxNo, ssq);
						// The whole skssq string is cached, but only the part before the first ';'
						// is returned. For example, "202401;202402" is cached as is and returns
						// "202401". A failed query or an empty skssq leaves the result as "".
						String[] ssqs = ssq.split(";");
						taxPeriod = ssqs[0];
					}
				}
			}
		}
		else {
			taxPeriod = DeductionConstant.getSkssq(taxNo);
		}
		return taxPeriod;
	}

	public abstract JSONObject queryTaxperiod(String taxNo);

	/**
	 *获取默认税期
	 */
	public void getTaxPeriod() {
		// Resolves the tax number from the orgId field, so orgId must already be set on the
		// instance.
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		getTaxPeriodByTaxNo(taxNo);
	}

	/*
	 * 获取纳税人默认税期
	 *
	 * @param taxNo 纳税人识别号
	 */
	public void getTaxPeriodByTaxNo(String taxNo) {

		if (StringUtils.isEmpty(taxNo)) {
			return;
		}
		if (DeductionConstant.updateSkssq(taxNo)) {
			// Unlike syncGetTaxperiod, the refresh runs on a pool thread that carries the request
			// context, and this method returns at once. Callers see the result only through the
			// DeductionConstant cache.
			ThreadPools.executeOnceIncludeRequestContext("HolytaxCommonsService.getTaxPeriod", () -> {
				// The distributed lock is keyed per tax number. If tryLock fails, this task skips
				// the query. Try-with-resources closes the lock afterwards.
				try (DLock lock = DLock.create("rim.getTaxPeriod" + taxNo,
						ResManager.loadKDString("获取所属税期", "DeductService_0", "imc-rim-common"))) {
					if (lock.tryLock()) {
						JSONObject resultJson = queryTaxperiod(taxNo);
						LOGGER.info("获取税期结果返回:" + resultJson);
						if (ResultContant.isSuccess(resultJson)) {
							JSONObject data = resultJson.getJSONObject("data");
							if (data != null) {
								String ssq = data.getString("skssq");
								if (StringUtils.isNotEmpty(ssq)) {
									// Caches the full skssq string without splitting it, unlike
									// syncGetTaxperiod.
									DeductionConstant.cacheSkssq(taxNo, ssq);
								}
							}
						}
					}
				}
			});
		}
	}

	public void getTaxPeriod(String autoQueryTaxNo) {
		getTaxPeriodByTaxNo(autoQueryTaxNo);
	}

	/**
	 *变更属期
	 */
	public JSONObject changeTaxperiod(JSONObject bodyJson) {
		// Reuses the TAX_NO_NULL error code to report that the channel cannot change the tax
		// period.
		return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
				ResManager.loadKDString("非新电子平台或者乐企通道，不支持变更属期。", "DeductService_1", "imc-rim-common"));
	}

	/**
	 *采集
	 */
	public abstract JSONObject queryInvoices(JSONObject paramDto);

	/**
	 *获取统计表
	 */
	public abstract JSONObject getStatisticTable(JSONObject param);

	/**
	 *查询统计表
	 */
	public JSONObject queryStatisticTable(JSONObject param) {
		// Like the other null-returning defaults here, this method returns null unless a subclass
		// overrides it, so callers must check for null.
		return null;
	}

	/**
	 * 生成统计表
	 */
	public abstract JSONObject createStatisticTable(JSONObject bodyJson);

	/**
	 *作废统计表
	 */
	public abstract JSONObject cancelStatisticTable(JSONObject entity);

	/**
	 *确认统计表
	 */
	public abstract JSONObject confirmStatisticTable(JSONObject param);

	public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
		return null;
	}

	/**
	 * 勾选发票
	 */
	public abstract JSONObject gxInvoices(JSONObject bodyJson);

	public JSONObject gxInvoicesQuery(JSONObject queryJSON) {
		return null;
	}

	/**
	 *获取历史统计
	 */
	public JSONObject queryHistoryStatistics(String taxNo, String skssq, String dkzlValue) {
		return null;
	}

	public JSONObject queryHistoryStatistics(String taxNo, String skssq, String dkzlValue, String showCert) {
		return null;
	}

	public JSONObject queryHistoryStatistics(String taxNo, String skssq) {
		// Delegates with an empty dkzlValue to the three-argument overload, which returns null
		// unless it is overridden.
		return queryHistoryStatistics(taxNo, skssq, "");
	}

	/**
	 *查询历史统计详情
	 */
	public abstract JSONObject queryHistoryStatistics(String taxNo, String skssq, boolean cacheKey);

	/**
	 * 查询历史统计表详情
	 */
	public JSONObject queryHistoryStatisticsTable(String issueInstanceId, String gxSerialNumber) {
		return null;
	}

	/**
	 *申请全量发票
	 */
	public JSONObject applyFullInvoice(JSONObject bodyParam) {
		return null;
	}

	/**
	 *下载全量发票
	 */
	public JSONObject downFullInvoice(JSONObject bodyParam) {
		return null;
	}

	/**
	 *增量下载全量发票
	 */
	public JSONObject incrementalDownFullInvoice(JSONObject bodyParam) {
		return null;
	}

	/**
	 *查询发票状态
	 */
	public JSONObject queryInvoiceStatus(JSONObject bodyParam) {
		return null;
	}

	/**
	 * 当月退税勾选获取统计表
	 */
	public abstract JSONObject getDrawbackStatisticTable(JSONObject param);

	/**
	 *当月退税勾选认证。
	 */
	public abstract JSONObject drawbackStatisticConfirm(JSONObject paramDto);

	/*
	 * 申请发票文件
	 */
	public JSONObject applyInvoiceFile(JSONObject paramDto) {
		return null;
	}

	/**
	 *异步勾选发票
	 */
	public JSONObject gxInvoicesAsyn(JSONObject requestParam) {
		return null;
	}

	/*
	 * 下载发票文件
	 */
	public JSONObject downInvoiceFile(JSONObject paramDto) {
		return null;
	}

	/**
	 *农产品收购发票处理接口
	 */
	public JSONObject agricInvoiceHandle(JSONObject data) {
		// Agricultural invoice handling and its result query both report AGRIC_HANDLE_NONSUPPORT
		// by default.
		return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
	}

	/*
	 * 农产品收购发票处理结果查询
	 */
	public JSONObject agricInvoiceHandleQuery(JSONObject data) {
		return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
	}

	/*
	 * 校验发票数据
	 */
	public JSONObject checkRecordedInvoiceParam(JSONObject data, String inputType) {
		// Both recording-parameter defaults return code "0202" with the same message, so they
		// reject every input.
		return ResultContant.createJSONObject("0202", ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "DeductService_4", "imc-rim-common"));
	}

	/*
	 * 生成入账数据
	 */
	public JSONObject createRecordedInvoiceParam(JSONObject param) {
		return ResultContant.createJSONObject("0202", ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "DeductService_4", "imc-rim-common"));
	}

	/*
	 * 入账明细提交接口
	 */
	public JSONObject recordedCommit(JSONObject data) {
		// Recording commit and its result query reuse the TAX_NO_NULL code with their own
		// messages.
		return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
				ResManager.loadKDString("非rpa入账接口，不支持入账提交", "DeductService_2", "imc-rim-common"));
	}

	/*
	 * 查询入账明细提交结果
	 */
	public JSONObject queryRecordedCommitResult(JSONObject data) {
		return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
				ResManager.loadKDString("该组织的收票通道不支持入账提交结果查询", "DeductService_3", "imc-rim-common"));
	}
	
	/*
	 * 申请下载农产品发票
	 */
	public JSONObject applyDownAgricInvoice(JSONObject param) {
		// Both agricultural download defaults report AGRIC_DOWN_NONSUPPORT.
		return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
	}
	
	/*
	 * 下载农产品发票
	 */
	public JSONObject downAgricInvoice(JSONObject param) {
		return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
	}
}
