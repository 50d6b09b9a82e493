/*
 * Sends the invoice-assistant plugin operations to a remote tenant service instead of running them
 * locally. Each method builds a parameter map and posts it through MultiTenantService.doPost,
 * mostly to "FpzsPluginOpenApiImpl" and for the verification calls to "VerifyRemoteApiImpl".
 * Replies are turned back into lists or JSON, either by re-serializing them to JSON text or by
 * casting them. Some methods do local work around the call: afterCloseAttachUpload uploads
 * temp-cache files and swaps in remote URLs before posting, and loadAttachById maps the returned
 * URLs back through getLocalUrl. getBillInvoiceIdAndAttachId answers from the cache and local
 * attachment data, and posts only when both are empty.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class FpzsPluginRemoteService extends AbstractFpzsPluginService {

	private static final Log logger = LogFactory.getLog(FpzsPluginRemoteService.class);

	/**
	 * Remote service name used by every call here except verifyByMainIds,
	 * queryAttachBySerialNosCondition and verifySequenceNoCondition, which post to
	 * "VerifyRemoteApiImpl".
	 */
	public static final String SERVICE = "FpzsPluginOpenApiImpl";

	@Override
	public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> paramObject = new HashMap(4);
		paramObject.put("invoiceData", invoiceData);
		paramObject.put("fids", fids);
		paramObject.put("businessParam", businessParam);
		// Org and user ids are read through BigDecimalUtil and passed as the org and user context
		// of this post; the other methods here use the overload that takes no ids.
		Long orgId = BigDecimalUtil.transDecimal(businessParam.get("org_id")).longValue();
		Long userId = BigDecimalUtil.transDecimal(businessParam.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
		Object data = service.doPost(SERVICE, "dealWxPushInvoiceData", paramObject, orgId, userId);
		// The reply is serialized to JSON and parsed again, so any list-like reply becomes a
		// JSONArray, and each element is then read as a Long.
		String json = SerializationUtils.toJsonString(data);
		JSONArray array = JSONArray.parseArray(json);
		List<Long> invoiceIds = new ArrayList<Long>(array.size());
		for (int i = 0; i < array.size(); i++) {
			invoiceIds.add(array.getLong(i));
		}
		return invoiceIds;
	}

	@Override
	public List<Long> saveAwsAttach(JSONArray attachmentDatas, Long rimUser) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> paramObject = new HashMap(4);
		paramObject.put("attachmentDatas", attachmentDatas);
		paramObject.put("rimUser", rimUser);
		Object data = service.doPost(SERVICE, "saveAwsAttach", paramObject);
		String json = SerializationUtils.toJsonString(data);
		JSONArray array = JSONArray.parseArray(json);
		List<Long> list = new ArrayList<>(8);
		// A null parse result gives an empty list here rather than an error.
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				list.add(array.getLong(i));
			}
		}
		return list;
	}

	@Override
	public JSONObject getFpzsConfig(Long orgId) {
		MultiTenantService service = new MultiTenantService();
		// The org id goes both as the payload and as the org context, with user 0; the reply is
		// expected to be a Base64 string of a JSON object in UTF-8.
		Object data = service.doPost(SERVICE, "getFpzsConfig", orgId, orgId, 0L);
		byte[] message = Base64.decodeBase64((String) data);
		return JSONObject.parseObject(new String(message, StandardCharsets.UTF_8));
	}

	@Override
	public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> paramObject = new HashMap(4);
		paramObject.put("attachIds", attachIds);
		paramObject.put("invoiceSerialNos", invoiceSerialNos);
		Object data = service.doPost(SERVICE, "getFpzsAttachList", paramObject);
		String json = SerializationUtils.toJsonString(data);
		return JSONArray.parseArray(json);
	}

	@Override
	public JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds,
			List<Long> uncheckInvoiceIds) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> param = Maps.newHashMap();
		param.put("customParam", customParam);
		param.put("invoiceIds", invoiceIds);
		param.put("uncheckInvoiceIds", uncheckInvoiceIds);

		Object data = service.doPost("VerifyRemoteApiImpl", "verifyByMainIds", param);
		logger.info("发票助手合规性校验结果:{}", data);
		if (data != null) {
			// The reply is cast straight to JSONArray and its rows are handed to
			// FileHandleMultiTenantDownService.insert before being returned; a null reply skips
			// the insert and gives an empty array.
			JSONArray result = (JSONArray) data;
			FileHandleMultiTenantDownService downservice = new FileHandleMultiTenantDownService();
			downservice.insert(result);

			return result;
		}
		return new JSONArray();
	}

	@Override
	public Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialList) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> param = Maps.newHashMap();
		param.put("serialList", serialList);

		Object data = service.doPost("VerifyRemoteApiImpl", "queryAttachBySerialNos", param);
		logger.info("发票助手查询发票附件结果:{}", data);
		if (data != null) {
			// A null reply gives an empty map; otherwise the reply is cast unchecked to the
			// grouped map shape.
			return (Map<String, List<Map<String, Object>>>) data;
		}
		return new HashMap<String, List<Map<String, Object>>>(0);
	}

	@Override
	public JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> param = Maps.newHashMap();
		param.put("customParam", customParam);
		param.put("dataJson", dataJson);

		Object data = service.doPost("VerifyRemoteApiImpl", "verifySequenceNo", param);
		// A null reply leaves the caller's dataJson as the result; otherwise the reply replaces
		// it.
		if (data != null) {
			dataJson = (JSONObject) data;
		}
		return dataJson;
	}

	@Override
	public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		MultiTenantService service = new MultiTenantService();

		JSONArray newUrls = new JSONArray();
		// Each entry must carry "url" and "name"; empty entries are skipped and add nothing to
		// newUrls.
		for (int i = 0; i < uploadUrls.size(); i++) {
			Map<String, Object> urlObj = (Map<String, Object>) uploadUrls.get(i);
			if (CollectionUtils.isEmpty(urlObj))
				continue;
			String strUrl = urlObj.get("url").toString();
			String originalName = urlObj.get("name").toString();
			String fileFormat = FileUtils.getFileType(originalName);
			// The base name is the text before the last dot, cut to 80 characters; a name without
			// a dot gives an empty base name.
			String fileName = StringUtils.substring(originalName.substring(0, Math.max(originalName.lastIndexOf('.'), 0)), 0, 80);
			// So a name such as "scan", with no extension, is rejected here before any upload is
			// tried.
			if (StringUtils.isEmpty(fileName)) {
				throw new KDException(ResManager.loadKDString("请注意，文件名称不能为空", "FpzsPluginLocalService_2", "imc-rim-common", new Object[0]));
			}
			boolean isTempFile = false;
			try {
				// URLs starting with "http" are read as temp-cache keys and uploaded first; any
				// other URL is treated as already stored and passed on unchanged.
				isTempFile = strUrl.startsWith("http");
			} catch (Exception e) {
				logger.error("临时文件判断异常:", e);
				isTempFile = false;
			}

			if (isTempFile) {
				InputStream inputStream = null;
				try {
					inputStream = tempFileCache.getInputStream(strUrl);
					// The stored path is the "attach" invoice directory plus the MD5 hex of the
					// temp URL and the file extension, so the same temp URL always maps to the
					// same path.
					strUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach")
							+ MD5.md5Hex(strUrl) + '.' + fileFormat, originalName, inputStream);
					if (StringUtils.isEmpty(strUrl)) {
						throw new KDException(
								String.format(ResManager.loadKDString("%1$s文件上传失败，请重试", "FpzsPluginLocalService_5",
										"imc-rim-common", new Object[0]), originalName));
					}
				} catch (Exception e) {
					logger.error("临时文件上传异常:", e);
					throw new KDException(String.format(ResManager.loadKDString("%1$s文件上传失败，请重试", "FpzsPluginLocalService_5",
							"imc-rim-common", new Object[0]), originalName));
				} finally {
                    // The stream is closed whether or not the upload worked; a close failure is
                    // only logged.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            logger.error("附件文件流关闭失败:", e);
                        }
                    }
                }
			}

			// The path mapping is saved only when a remote URL comes back, but the entry added
			// below holds remoteUrl even when it is empty.
			String remoteUrl = service.getRemoteUrl(strUrl, originalName);
			if (StringUtils.isNotEmpty(remoteUrl)) {
				FileUtils.saveFilePath(remoteUrl, strUrl, FileUtils.getFileId(remoteUrl), fileFormat);
			}

			JSONObject json = new JSONObject();
			json.put("url", remoteUrl);
			json.put("name", originalName);
			newUrls.add(json);
		}

		Map<String, Object> param = Maps.newHashMap();
		param.put("uploadUrls", newUrls);
		param.put("customParam", customParam);
		param.put("serialNo", serialNo);
		// The post happens only after every entry has been handled, so an exception in any file
		// stops the whole batch before anything is sent.
		Object data = service.doPost(SERVICE, "afterCloseAttachUpload", param);
		if (data != null) {
			return (JSONArray) data;
		}
		return null;
	}

	@Override
	public JSONObject loadAttachById(Long attachId) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> param = Maps.newHashMap();
		param.put("attachId", attachId);
		// Non-empty attach_url and snapshot_url in the reply are rewritten with getLocalUrl; empty
		// ones stay as returned.
		JSONObject result = (JSONObject) service.doPost(SERVICE, "loadAttachById", param);
		String attach_url = result.getString("attach_url");
		if (!StringUtils.isEmpty(attach_url)) {
			result.put("attach_url", service.getLocalUrl(attach_url));
		}
		String snapshot_url = result.getString("snapshot_url");
		if (!StringUtils.isEmpty(snapshot_url)) {
			result.put("snapshot_url", service.getLocalUrl(snapshot_url));
		}
		return result;
	}

	@Override
	public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
		JSONObject result = new JSONObject();
		// billId must be a String; an empty one returns an empty object with no lookup and no
		// remote call.
		String billId = (String) param.get("billId");
		if (StringUtils.isEmpty(billId)) {
			return result;
		}
		// The key is built from billId, entityId and resource, and its cached value is read below
		// as a JSON array of serial numbers.
		String cachekey = FpzsMainService.getPushInvoiceKey(billId, (String) param.get("entityId"),
				(String) param.get("resource"));
		String invoiceCache = CacheHelper.get(cachekey);
		AttachQueryService attachQueryService = new AttachQueryService();
		JSONArray attachArray = attachQueryService.queryFpzsAttach(billId, (String) param.get("entityId"),
				(String) param.get("resource"), false);

		// The remote call runs only when both the cache and the local attachments are empty.
		// Otherwise the result is built here: a cache of ["A1"] with attachments
		// [{"attachId":"5"}] gives invoiceIds from getMainIdBySerialNo, which itself posts
		// remotely, and attachIds [5].
		boolean isQueryDb = (StringUtils.isEmpty(invoiceCache) && CollectionUtils.isEmpty(attachArray));
		if (!isQueryDb) {
			if (StringUtils.isNotEmpty(invoiceCache)) {
				List<String> serialNos = JSONArray.parseArray(invoiceCache, String.class);
				result.put("invoiceIds", getMainIdBySerialNo(serialNos));
			}
			if (!CollectionUtils.isEmpty(attachArray)) {
				List<Long> attachIds = new ArrayList<>(attachArray.size());
				for (int i = 0; i < attachArray.size(); i++) {
					attachIds.add(Long.parseLong(attachArray.getJSONObject(i).getString("attachId")));
				}
				result.put("attachIds", attachIds);
			}
			return result;
		}

		MultiTenantService service = new MultiTenantService();
		// The caller's param is forwarded unchanged; a null reply falls through to an empty
		// object.
		result = (JSONObject) service.doPost(SERVICE, "getBillInvoiceIdAndAttachId", param);
		if (result != null) {
			return result;
		}

		return new JSONObject();
	}

	@Override
	public List<Long> getMainIdBySerialNo(List<String> serialNos) {
		MultiTenantService service = new MultiTenantService();
		Map<String, Object> paramObject = new HashMap(4);
		paramObject.put("serialNos", serialNos);
		Object data = service.doPost(SERVICE, "getMainIdBySerialNo", paramObject);
		// A null reply gives an empty list; otherwise the JSON round trip feeds
		// ListUtils.parseLongList.
		if (data == null) {
			return Lists.newArrayList();
		}
		String json = SerializationUtils.toJsonString(data);
		JSONArray array = JSONArray.parseArray(json);
		return ListUtils.parseLongList(array);
	}
}
