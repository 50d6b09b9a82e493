/*
 * Remote form of the invoice-assistant service: most methods pass their argument unchanged to
 * "FpzsServiceOpenApiImpl" through the private doPost. That doPost puts the reply under "data" of
 * a success object, or turns a KDBizException into an error object, so callers get a result map
 * instead of that exception. save and recognitionCheck build their payload first, adding the org
 * number, remote attachment URLs, linked bills or a remote file URL. After an errcode of "0000",
 * save calls the bill's attachment and pushed-invoice cache helpers with null. queryFile unwraps
 * the "data" array into maps of strings.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.UUID;

public class FpzsRemoteService extends AbstractFpzsService {
	private static final Log logger = LogFactory.getLog(FpzsRemoteService.class);

	public static final String SERVICE = "FpzsServiceOpenApiImpl";

	/**
	 * Posts with org and user id 0 as context; only recognitionCheck passes a real org id.
	 */
	private JSONObject doPost(String method, Object param) {
		return doPost(method, param, 0L, 0L);
	}

	/**
	 * Only KDBizException is turned into an error result; any other exception still reaches the
	 * caller.
	 */
	private JSONObject doPost(String method, Object param, Long orgId, Long userId) {
		try {
			MultiTenantService service = new MultiTenantService();
			Object data = service.doPost(SERVICE, method, param, orgId, userId);
			JSONObject result = ResultContant.createSuccessJSONObject();
			result.put("data", data);
			return result;
		} catch (KDBizException e) {
			return ResultContant.createJSONObject(e);
		}
	}

	/**
	 * A null param is ignored. orgNumber is added only when the id under orgIdKey is above zero
	 * and a number is found for it.
	 */
	private void setOrgNumber(Map<String, Object> param, String orgIdKey) {
		if (param == null) {
			return;
		}
		Long orgId = BigDecimalUtil.transDecimal(param.get(orgIdKey)).longValue();
		if (orgId > 0L) {
			MultiTenantService service = new MultiTenantService();
			String orgNumber = service.getOrgNumber(orgId);
			if (orgNumber != null) {
				param.put("orgNumber", orgNumber);
			}
		}
	}

	@Override
	public Map<String, Object> save(Map<String, Object> param) {
		// 补充组织编码
		setOrgNumber(param, "orgId");

		// The JSON copy is used only for reading string fields; additions go into the original
		// param, and that map is what gets posted.
		String json = SerializationUtils.toJsonString(param);
		JSONObject jsonObj = JSONObject.parseObject(json);

		// 获取本地的附件
		AttachQueryService attachQueryService = new AttachQueryService();
		JSONArray invoiceAttachObj = attachQueryService.queryFpzsAttach(jsonObj.getString("billId"),
				jsonObj.getString("entityId"), jsonObj.getString("resource"), false);
		if (invoiceAttachObj != null) {
			for (int i = 0; i < invoiceAttachObj.size(); i++) {
				JSONObject obj = invoiceAttachObj.getJSONObject(i);
				// Each local attachment's URLs are rewritten in place to their remote form before
				// the list is sent as attachData.
				setRemoteUrl(obj);
			}
			param.put("attachData", invoiceAttachObj);
		}
		// 查询单据的关联单据
		ExpenseService service = new ExpenseService();
		List<Map<String, String>> botp = service.loadBillLinkUpNodes(jsonObj.getString("entityId"),
				jsonObj.getString("billId"));
		param.put("botpBillList", botp);
		Map<String, Object> result = doPost("save", param);
		// Only errcode "0000" counts as success. Then the bill's attachment cache and
		// pushed-invoice cache are both written with null for the same billId, entityId and
		// resource.
		if (result != null && ("0000").equals(result.get("errcode"))) {
			attachQueryService.cacheFpzsAttach(jsonObj.getString("billId"), jsonObj.getString("entityId"),
					jsonObj.getString("resource"), null);
			FpzsMainService.cacheFpzsPushInvoices(jsonObj.getString("billId"), jsonObj.getString("entityId"),
					jsonObj.getString("resource"), null);
		}
		return result;
	}

	private void setRemoteUrl(JSONObject obj) {
		MultiTenantService service = new MultiTenantService();
		// attachNo names the remote files: the attachment becomes attachNo.fileExtension and the
		// snapshot becomes attachNo.jpg. A missing number is replaced by UUID.randomUUIDZero().
		String attachNo = obj.getString("attachNo");
		// 如果附件编号为空，则生成新的编号
		if (StringUtils.isEmpty(attachNo)) {
			attachNo = UUID.randomUUIDZero();
		}
		String attachUrl = service.getRemoteUrl(obj.getString("attachUrl"),
				attachNo + "." + obj.getString("fileExtension"));
		String snapshotUrl = service.getRemoteUrl(obj.getString("snapshotUrl"), attachNo + ".jpg");
		// An empty remote URL leaves the original local URL in place.
		if (StringUtils.isNotEmpty(attachUrl)) {
			obj.put("attachUrl", attachUrl);
		}
		if (StringUtils.isNotEmpty(snapshotUrl)) {
			obj.put("snapshotUrl", snapshotUrl);
		}
	}

	@Override
	public Map<String, Object> delete(Map<String, Object> param) {
		return doPost("delete", param);
	}

	@Override
	public Map<String, Object> deleteAttach(Map<String, Object> param) {
		return doPost("deleteAttach", param);
	}

	@Override
	public Map<String, Object> deleteInvoice(List<String> serialList) {
		return doPost("deleteInvoice", serialList);
	}

	@Override
	public Map<String, Object> query(List<String> param, String resource, String orgType) {
		// The three arguments are wrapped in one map because the remote method takes a single
		// parameter object.
		Map<String, Object> paramObject = new HashMap(4);
		paramObject.put("param", param);
		paramObject.put("resource", resource);
		paramObject.put("orgType", orgType);
		return doPost("query", paramObject);
	}

	@Override
	public Map<String, Object> queryVerify(Map<String, Object> param) {
		return doPost("queryVerify", param);
	}

	@Override
	public Map<String, Object> check(Map<String, Object> param) {
		return doPost("check", param);
	}

	@Override
	public Map<String, Object> checkNew(Map<String, Object> param) {
		return doPost("checkNew", param);
	}

	@Override
	public Map<String, Object> saveVoucher(Map<String, Object> param) {
		return doPost("saveVoucher", param);
	}

	@Override
	public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
		return doPost("saveVoucherCover", param);
	}

	@Override
	public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
		return doPost("queryInvoiceAndFile", param);
	}

	@Override
	public Map<String, Object> queryInvoice(Map<String, Object> param) {
		return doPost("queryInvoice", param);
	}

	@Override
	public Map<String, Object> queryAttach(Map<String, Object> param) {
		return doPost("queryAttach", param);
	}

	@Override
	public Map<String, Object> queryCover(Map<String, Object> param) {
		return doPost("queryCover", param);
	}

	@Override
	public Map<String, Object> deleteVoucher(Map<String, Object> param) {
		return doPost("deleteVoucher", param);
	}

	@Override
	public List<Map<String, String>> queryFile(List<String> serialList) {
		// An error result from doPost carries no "data" array, so null is returned. Otherwise each
		// value becomes a string, for example {"size":12} becomes {"size":"12"}.
		JSONObject result = doPost("queryFile", serialList);
		JSONArray array = result.getJSONArray("data");
		if (array != null) {
			List<Map<String, String>> list = new ArrayList<>(array.size());
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Map<String, String> map = new HashMap(obj.size());
				for (Map.Entry<String, Object> entry : obj.entrySet()) {
					map.put(entry.getKey(), obj.getString(entry.getKey()));
				}
				list.add(map);
			}
			return list;
		}
		return null;
	}

	@Override
	public Map<String, Object> signInvoice(List<String> serialNos) {
		return doPost("signInvoice", serialNos);
	}

	@Override
	public Map<String, Object> unSignInvoice(List<String> serialNos) {
		return doPost("unSignInvoice", serialNos);
	}

	@Override
	public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
		return doPost("dapVoucherWriteBack", param);
	}

	/**
	 * 识别并查重
	 *
	 * @param param 参数，需含 fileDownUrl、fileType、orgId
	 */
	@Override
	public Map<String, Object> recognitionCheck(Map<String, Object> param) {
		// A null or empty param gives PARAM_NULL. After that, fileDownUrl, fileType and orgId are
		// checked in that order, and the first one missing returns the PARAM_NULL code with its
		// own message.
		if (param ==null || param.isEmpty()){
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String paramStr = SerializationUtils.toJsonString(param);
		logger.info("【发票助手微服务】recognitionCheck-param:" + paramStr);
		JSONObject paramJson = JSONObject.parseObject(paramStr);
		String fileDownUrl = paramJson.getString("fileDownUrl");
		String fileType = paramJson.getString("fileType");
		MultiTenantService service = new MultiTenantService();
		if (StringUtils.isBlank(fileDownUrl)){
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("文件地址为空","FpzsService_10","imc-rim-common",new Object[0]));
		}
		if (StringUtils.isBlank(fileType)){
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("文件类型为空","FpzsService_11","imc-rim-common",new Object[0]));
		}

		Long orgId = paramJson.getLong("orgId");
		if (orgId==null || orgId==0){
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("发票归属组织为空","FpzsService_13","imc-rim-common",new Object[0]));
		}

		// The remote file name is the MD5 hex of the download URL plus the extension from
		// FileUtils.convertFileType(fileType), and the remote URL replaces fileDownUrl in the
		// payload.
		String remoteUrl = service.getRemoteUrl(fileDownUrl, MD5.md5Hex(fileDownUrl) + "." +
                FileUtils.convertFileType(fileType));
		paramJson.put("fileDownUrl",remoteUrl);
		// This is the only call here that sends a real org id as context, always with user 0.
		return doPost("recognitionCheck", paramJson, orgId, 0L);
	}

	@Override
	public Map<String, Object> editInvoice(Map<String, Object> param) {
		return doPost("editInvoice", param);
	}

	@Override
	public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
		return doPost("outInvoiceApply", param);
	}

	@Override
	public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
		return doPost("outInvoiceDownloadResult", param);
	}

	@Override
	public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
		return doPost("stopInvoiceDownload", param);
	}
}
