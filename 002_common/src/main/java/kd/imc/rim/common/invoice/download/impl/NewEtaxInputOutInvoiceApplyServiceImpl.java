/*
 * Sends invoice download applications for one tax number. divideObject holds a distributed lock
 * for that tax number. For each selected data type, "1" or "2", it runs four passes in order:
 * initial date ranges, earlier whole months, recent days and today. Each pass builds one JSON
 * parameter per invoice type that checkDownCustom accepts and sends the parameters through
 * batchApply. batchApply stamps a shared serial number and a position on each one before calling
 * applyInputOutDownInvoiceNew. That method either calls the deduction service or builds a local
 * batch number, then hands the outcome to dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 新接口进销申请服务类
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {
	private static final Log LOGGER = LogFactory.getLog(NewEtaxInputOutInvoiceApplyServiceImpl.class);

	/**
	 * 进销项申请
	 * 历史申请 统计表  批量申请
	 * 当前申请 统计表 批量申请
	 * @param orgId
	 * @param taxNo
	 */
	@Override
	public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
		// The lock key includes the tax number, so two runs for the same tax number cannot
		// overlap, while different tax numbers proceed independently.
		String lockKey = "InvoiceDownApplyLock-" + taxNo;
		try (DLock lock = LockUtils.createDLockByMd5(lockKey, "NewEtaxInputOutInvoiceApply-lock")) {
			// When the lock is already held, the whole run for this tax number is skipped and only
			// logged.
			if (lock.tryLock()) {
				LOGGER.info("进销项申请:{}", taxNo);
				List<String> dataTypes = CommonUtils.getMultiValues(initDynamicObject.getString("output_download"));
				List<String> invoiceTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));
				for (String dataType : dataTypes) {
					// Only data types "1" and "2" are processed; any other value listed in
					// output_download is ignored.
					if (!"1".equals(dataType) && !"2".equals(dataType)) {
						continue;
					}
					//先执行初始化申请月份的
					batchApplyInitHistoryData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo, initDateList);
					//1.申请前N个月的日期数据
					batchApplyBeforeHistoryData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
					//2.申请近N天的日期数据
					batchApplyCurrentData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
					//3.申请当天数据
					batchApplyTodayData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
				}
			} else {
				LOGGER.info("InvoiceDownApplyLock-tryLock");
			}
		}
		catch (Exception e) {
			// An exception from any pass stops the remaining passes and data types for this tax
			// number; it is logged and not rethrown.
			LOGGER.error("进销项申失败:" + taxNo, e);
		}
	}

	/**
	 * Applies for the whole previous month and the month before it. The reference date can be
	 * overridden by the down_date config. checkDays, given the day of month, a configured day,
	 * tryDays and the appoint_days list, decides whether each range is applied for today.
	 */
	private void batchApplyBeforeHistoryData(DynamicObject initDynamicObject ,List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
		Calendar cal = Calendar.getInstance();
		Date dateNow = new Date();

		String downDate = RimConfigUtils.getConfig("down_date");
		if (StringUtil.isNotEmpty(downDate)) {
			dateNow = DateUtils.stringToDate(downDate);
		}
		cal.setTime(dateNow);
		Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		Date startDate = null;
		Date endDate = null;
		// Thresholds for the previous month (output and input separately) and for two months back,
		// plus tryDays, are read with fallback arguments 2, 6, 12 and 3.
		int outputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(2, "new_output_apply_date");
		int inputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(6, "new_input_apply_date");
		int before2MonthApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(12, "before2_month_apply_date");
		int tryDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "try_apply_days");
		// 增加指定日期申请
		String appointDaysStr = RimConfigUtils.getConfig("rim_deduction", "appoint_days");

		List<String> appointDays = CommonUtils.getMultiValues(appointDaysStr);
		List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
		for (String invoiceType : invoiceTypes) {
			if (!checkDownCustom(dataType, invoiceType, taxNo)) {
				continue;
			}
			// Data type "2" applies for the previous month on its own output threshold, and data
			// type "1" below uses the input threshold; startDate and endDate are shared and
			// overwritten by each block.
			if ("2".equals(dataType) && checkDays(day, outputApplyDate, tryDays, appointDays)) {
				Date behindMonth = DateUtils.addMonth(firstDay, -1);
				startDate = DateUtils.getFirstDateOfMonth(behindMonth);
				endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
				Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, startDate, endDate);
				// The left flag of isApplyHistory decides whether to apply; the right value is
				// carried as logId so the result is written against that existing log.
				if (applyHistoryPair.getLeft()) {
					JSONObject applyJson = newApplyParam(dataType, invoiceType, startDate, endDate);
					applyJson.put("logId", applyHistoryPair.getRight());
					applyList.add(applyJson);
				}
			}

			if ("1".equals(dataType) && checkDays(day, inputApplyDate, tryDays, appointDays)) {
				Date behindMonth = DateUtils.addMonth(firstDay, -1);
				startDate = DateUtils.getFirstDateOfMonth(behindMonth);
				endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
				Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, startDate, endDate);
				if (applyHistoryPair.getLeft()) {
					JSONObject applyJson = newApplyParam(dataType, invoiceType, startDate, endDate);
					applyJson.put("logId", applyHistoryPair.getRight());
					applyList.add(applyJson);
				}
			}
			// The month two months back is checked for both data types with the same threshold.
			if (checkDays(day, before2MonthApplyDate, tryDays, appointDays)) {
				Date behind2Month = DateUtils.addMonth(firstDay, -2);
				startDate = DateUtils.getFirstDateOfMonth(behind2Month);
				endDate = DateUtils.getLastDateOfMonthZero(behind2Month);
				Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, startDate, endDate);
				if (applyHistoryPair.getLeft()) {
					JSONObject applyJson = newApplyParam(dataType, invoiceType, startDate, endDate);
					applyJson.put("logId", applyHistoryPair.getRight());
					applyList.add(applyJson);
				}
			}
		}
		if (CollectionUtils.isEmpty(applyList)) {
			return;
		}
		// Grouping by the concatenated start and end strings puts each month in its own batch, so
		// the previous month and the month before it get separate serial numbers.
		Map<String, List<JSONObject>> groupMap = applyList.stream().collect(Collectors.groupingBy(s -> s.getString("startTime") + s.getString("endTime")
		));
		for (Map.Entry<String, List<JSONObject>> entry : groupMap.entrySet()) {
			batchApply(entry.getValue(), initDynamicObject, orgId, taxNo);
		}
	}
	/**
	 * 进销项申请: 当前时间前N个月 初始化 日期段数据
	 * @param orgId
	 * @param taxNo
	 * @param initDateList
	 */
	private void batchApplyInitHistoryData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {

		// With no initial ranges there is nothing to apply.
		if (CollectionUtils.isEmpty(initDateList)) {
			return;
		}
		// One reusable single-element list: it is cleared and refilled before each call, so
		// saveInitApplyLog receives exactly one date range.
		List<Map<String, Date>> initDateListNew = new ArrayList<>(1);
		InvoiceApplyLogService service = new InvoiceApplyLogService();
		for (Map<String, Date> stringDateMap : initDateList) {
			Date begin = stringDateMap.get("begin");
			Date end = stringDateMap.get("end");
			List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
			for (String invoiceType : invoiceTypes) {
				if (!checkDownCustom(dataType, invoiceType, taxNo)) {
					continue;
				}
				LOGGER.info("开始申请历史发票,{};invoiceType:{};downType:{};{}-{}", taxNo, invoiceType, dataType, DateUtils.format(begin), DateUtils.format(end));
				// The flag is read for every invoice type. Any value other than "0", including an
				// absent config, takes the asynchronous path, which only saves an init apply log
				// and skips the direct application.
				String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "init_down_async");
				if (!"0".equals(asyncFlag)) {
					initDateListNew.clear();
					initDateListNew.add(stringDateMap);
					//异步
					service.saveInitApplyLog(orgId, taxNo, dataType, invoiceType, initDateListNew);
					continue;
				}
				Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, begin, end);
				if (applyHistoryPair.getLeft()) {
					JSONObject applyJson = newApplyParam(dataType, invoiceType, begin, end);
					applyJson.put("logId", applyHistoryPair.getRight());
					applyList.add(applyJson);
				}
			}
			//批量申请
			batchApply(applyList, initDynamicObject, orgId, taxNo);
		}
	}


	public void batchApplyTodayData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
		// Today's application runs only when down_today is "1"; the start and end are both today's
		// truncated date.
		String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "down_today");
		if ("1".equals(asyncFlag)) {
			Date startDate = DateUtils.trunc(new Date());
			Date endDate = startDate;
			List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
			QFilter startFilter = new QFilter("invoice_startdate", ">=", startDate);
			QFilter endFilter = new QFilter("invoice_enddate", "<=", endDate);
			QFilter syncTypeFilter = new QFilter("sync_type", "=", "7");
			QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
			QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
			QFilter statusFilter = new QFilter("gov_status", "=", "6");
			//有可能当天多次执行，如果已下载导致明细发票多一次明细
			//先删除未申请的当天委托申请日志
			DeleteServiceHelper.delete("rim_down_log", new QFilter[]{taxNoFilter, syncTypeFilter, dataTypeFilter, startFilter, endFilter, statusFilter});
			for (String invoiceType : invoiceTypes) {
				if (!checkDownCustom(dataType, invoiceType, taxNo)) {
					continue;
				}
				JSONObject applyJson = newApplyParam(dataType, invoiceType, startDate, endDate);
				// syncType "7" is passed on to dealResult and matches the sync_type used by the
				// delete filter above.
				applyJson.put("syncType", "7");
				applyList.add(applyJson);
			}
			if (CollectionUtils.isEmpty(applyList)) {
				return;
			}
			// All entries share the same dates, so this always forms a single batch.
			Map<String, List<JSONObject>> groupMap = applyList.stream().collect(Collectors.groupingBy(s -> s.getString("startTime") + s.getString("endTime")));
			for (Map.Entry<String, List<JSONObject>> entry : groupMap.entrySet()) {
				batchApply(entry.getValue(), initDynamicObject, orgId, taxNo);
			}
		}
	}

	/**
	 * 最近N天委托申请，按配置的天数周期执行
	 * @param orgId
	 * @param taxNo
	 */
	public void batchApplyCurrentData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
		List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
		// Applies from the first of the month up to yesterday, on a cycle of days; values below 1
		// fall back to 3.
		int days = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_inputout_days");
		if (days < 1) {
			days = 3;
		}
		Calendar cal = Calendar.getInstance();
		Date dateNow = new Date();
		String downDate = RimConfigUtils.getConfig("down_date");
		if (StringUtil.isNotEmpty(downDate)) {
			dateNow = DateUtils.stringToDate(downDate);
		}
		cal.setTime(dateNow);
		Date lastDate = DateUtils.getLastDateOfMonthZero(dateNow);
		String lastDateApply = RimConfigUtils.getConfig("rim_deduction", "rpa_last_date_apply");
		// True only when rpa_last_date_apply is "1" and the reference date is the month's last
		// day, compared as formatted strings.
		boolean isLastDate = "1".equals(lastDateApply) && DateUtils.format(lastDate).equals(DateUtils.format(dateNow));
		int day = cal.get(Calendar.DAY_OF_MONTH);
		//按天数周期申请
		if (days > 1 && (day % days) != 0 && day != 1 && !isLastDate) {
			// With days = 3, day 3, 6 and 9 proceed and day 4 returns. Day 1 and the last-day case
			// always proceed, and days = 1 never returns here.
			return;
		}
		// A cycle longer than 31 days never applies.
		if (days > 31) {
			return;
		}
		//申请截止到当天前一天
		Date endDate = DateUtils.trunc(dateNow);
		// The end is yesterday, and the month start is taken from yesterday. On day 1 the range
		// therefore covers the whole previous month.
		endDate = DateUtils.addDay(endDate, -1);
		Date firstMonthDate = DateUtils.getFirstDateOfMonth(endDate);
		// A negative overlap falls back to 2; zero is kept and gives no overlap.
		int repeatDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_repeat_days");
		//防误差1天计算
		if (repeatDays < 0) {
			repeatDays = 2;
		}
		// On the last day the end becomes today's month-end date, and the start is later forced to
		// the month start, so the whole month is applied again.
		if (isLastDate) {
			endDate = lastDate;
		}
		for (String invoiceType : invoiceTypes) {
			if (!checkDownCustom(dataType, invoiceType, taxNo)) {
				continue;
			}
			// With no existing log the full range from the month start to the end is applied.
			Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "2", firstMonthDate, endDate);
			DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
			if (logDynamicObject == null) {
				JSONObject applyJson = newApplyParam(dataType, invoiceType, firstMonthDate, endDate);
				applyList.add(applyJson);
			} else {
				Date lastEndDate = logDynamicObject.getDate("invoice_enddate");
				String govStatus = logDynamicObject.getString("gov_status");
				// When the latest log already reaches the end date, nothing is applied for this
				// invoice type.
				if (lastEndDate.before(endDate)) {
					Date startDay;
					// A log in gov_status "7" is reapplied from its own start and keeps its id.
					// Otherwise the range overlaps the last end by repeatDays: a last end on day
					// 10 with repeatDays 3 gives a start on day 8.
					if ("7".equals(govStatus)) {
						startDay = logDynamicObject.getDate("invoice_startdate");
					} else {
						// 防误差
						startDay = DateUtils.addDay(lastEndDate, 1 - repeatDays);
					}
					//已下载日志开始时间小于当月首日（即上月）
					if (startDay.before(firstMonthDate) || isLastDate) {
						//调整为当月首日
						startDay = firstMonthDate;
					}
					JSONObject applyJson = newApplyParam(dataType, invoiceType, startDay, endDate);
					if ("7".equals(govStatus)) {
						applyJson.put("logId", logDynamicObject.getLong("id"));
					}
					applyList.add(applyJson);
				}
			}
		}
		if (CollectionUtils.isEmpty(applyList)) {
			return;
		}
		// Types whose computed start dates differ go into separate batches.
		Map<String, List<JSONObject>> groupMap = applyList.stream().collect(Collectors.groupingBy(s -> s.getString("startTime") + s.getString("endTime")));
		for (Map.Entry<String, List<JSONObject>> entry : groupMap.entrySet()) {
			batchApply(entry.getValue(), initDynamicObject, orgId, taxNo);
		}
	}


	/**
	 * 批量申请 进销项接口
	 */
	public void batchApply(List<JSONObject> batchParams, DynamicObject initDynamicObject, Long orgId, String taxNo) {
		// Empty input sends nothing.
		if (CollectionUtils.isEmpty(batchParams)) {
			return;
		}
		int totalNum = batchParams.size();
		int currentNo = 1;
		//统一批次号，标记为同时下载
		String requuid = UUID.randomUUID();
		for (JSONObject applyJson : batchParams) {
			// Replaces the string "1" defaults from newApplyParam with the position 1..n and the
			// batch size, all under one serial number.
			applyJson.put("currentNo", currentNo);
			applyJson.put("totalNum", totalNum);
			applyJson.put("serialNo", requuid);
			//进销项接口
			applyInputOutDownInvoiceNew(initDynamicObject, orgId, taxNo, applyJson);
			currentNo++;
		}
	}

	/**
	 * Builds the base parameter. Dates are stored as formatted strings, which later serve as the
	 * grouping key, with single-item defaults for the position and size.
	 */
	private JSONObject newApplyParam(String dataType, String invoiceType, Date startTime, Date endTime) {
		JSONObject applyJson = new JSONObject();
		applyJson.put("account", "");
		applyJson.put("currentNo", "1");
		applyJson.put("totalNum", "1");
		applyJson.put("dataType", dataType);
		applyJson.put("invoiceType", invoiceType);
		applyJson.put("startTime", DateUtils.format(startTime));
		applyJson.put("endTime", DateUtils.format(endTime));
		return applyJson;
	}

	/**
	 * 进销项申请接口(新接口)
	 * @return
	 */
	protected JSONObject applyInputOutDownInvoiceNew(DynamicObject initDynamicObject, Long orgId, String taxNo, JSONObject param) {
		// A new deduction service bound to orgId is created on each call.
		NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
		param.put("taxNo", taxNo);
		JSONObject result;
		// Only asynchronous-download tax numbers call applyFullInvoice. The others get a success
		// result holding a batch number built from the tax number, with no remote call.
		if (InvoiceDownloadConstant.isAsyncDown(taxNo)) {
			result = deductService.applyFullInvoice(param);
		} else {
			JSONObject data = new JSONObject();
			//构建一个批次号
			data.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
			result = ResultContant.createSuccessJSONObject(data);
		}
		// A null or failed result is returned unchanged, and no log is written.
		if (result != null && ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			String rwh = data.getString("batchNo");
			// startTime is parsed back from the formatted string; when it is absent,
			// startTaxPeriod in yyyyMM form is used, and likewise for the end.
			Date startTime = Optional.ofNullable(param.getDate("startTime")).orElseGet(() -> DateUtils.stringToDate(param.getString("startTaxPeriod"), "yyyyMM"));
			Date endTime = Optional.ofNullable(param.getDate("endTime")).orElseGet(() -> DateUtils.stringToDate(param.getString("endTaxPeriod"), "yyyyMM"));
			JSONObject resultJson = convertApplyResult(rwh, param.getString("dataType"), param.getString("invoiceType"), startTime,
			endTime, param.getString("serialNo"));
			// logId is null when no existing log was found; syncType is set only by today's pass.
			dealResult(resultJson, initDynamicObject, param.getLong("logId"), orgId, taxNo, param.getString("invoiceType"), param.getString("syncType"));
			result.put("batchNo", resultJson.getString("batchNo"));
		}
		return result;
	}

	/**
	 * 申请明细发票（新接口）
	 * @param logId
	 * @param invoiceType
	 * @param dataType
	 * @param orgId
	 * @param taxNo
	 * @param begin
	 * @param end
	 */
	@Override
	public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
		// A single application: position 1 of 1, with a fresh serial number.
		JSONObject applyJson = newApplyParam(dataType, invoiceType, begin, end);
		applyJson.put("logId", logId);
		applyJson.put("currentNo", 1 );
		applyJson.put("totalNum", 1);
		applyJson.put("serialNo", UUID.randomUUID());
		return applyInputOutDownInvoiceNew(initDynamicObject, orgId, taxNo, applyJson);
	}

	/**
	 * Electronic paper invoices and withholding vouchers are always rejected. Customs invoices of
	 * type "1" for asynchronous tax numbers are accepted only when newtax_async_down_hg is "1".
	 * Every other case is decided by the parent.
	 */
	@Override
	public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
		//电子纸质发票和代扣代缴凭证不在此下载
		if (InvoiceDownloadConstant.isElectricPaper(invoiceType)
				|| InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType) ) {
			return false;
		}
		String downHg = RimConfigUtils.getConfig("rim_deduction", "newtax_async_down_hg");
		if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)){
			if ("1".equals(inout)){
				if (InvoiceDownloadConstant.isAsyncDown(taxNo)) {
					return "1".equals(downHg);
				}
			}
		}
		return super.checkDownCustom(inout, invoiceType, taxNo);
	}
}
