/*
 * Shows the attachments of one record in a card entry and in a custom preview control. On new data
 * it reads the attachArray custom parameter and splits the attachments in two. Items of the attach
 * list category are tagged for display and share one entry row, and they are also sent to the
 * preview as a list and cached in the page cache as urlList. Every other attachment gets its own
 * row after that one. Row clicks and imageIndex events then refresh the preview and the row fields
 * from the cache or from the stored row values.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * @description 附件查看插件
 */
public class FpzsViewAttachPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Card entry key, used both for creating and reading rows and for the row click listener.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Registering here is what makes entryRowClick fire for this entry.
        CardEntry cardEntry = this.getView().getControl(KEY_ENTRYENTITY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Only imageIndex is handled: its argument picks an item of the cached urlList, whose
        // fields are then written to row 0, the row that holds the list.
        if ("imageIndex".equals(eventName)) {
            String urlListStr = this.getPageCache().get("urlList");
            if (StringUtils.isNotEmpty(eventArgs) && StringUtils.isNotEmpty(urlListStr)) {
                int index = 0;
                // The argument may be JSON or a bare number: {"index":2} has "index" at position
                // 2, so it is parsed as JSON to give 2, while "3" goes to parseInt and gives 3.
                if (eventArgs.indexOf("index") > 0) {
                    JSONObject json = JSONObject.parseObject(eventArgs);
                    index = json.getIntValue("index");
                } else {
                    index = Integer.parseInt(eventArgs);
                }
                JSONArray attachListArray = JSONArray.parseArray(urlListStr);
                JSONObject attach = attachListArray.getJSONObject(index);
                this.updateAttachModel(attach, 0);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Serialising the raw parameter and parsing it back turns whatever object was passed into
        // fastjson objects.
        JSONArray attachArray = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("attachArray")));
        JSONArray saleList = new JSONArray();
        JSONArray attachList = new JSONArray();
        if (!CollectionUtils.isEmpty(attachArray)) {
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attach = attachArray.getJSONObject(i);
                Long attachCategory = attach.getLong("attachCategory");
                // A missing category gives a null Long, which never equals the constant, so such
                // an attachment is treated as an ordinary one.
                if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attachCategory)) {
                    JSONObject saleListObj = this.handleAttachList(attach);
                    if (saleListObj != null) {
                        saleList.add(saleListObj);
                    }
                } else {
                    attachList.add(attach);
                }
            }

            // All list items share a single row holding the first item's fields; the full list
            // goes to the preview at index 0 and is cached for later clicks and events.
            if (saleList.size() > 0) {
                JSONObject saleListFirst = saleList.getJSONObject(0);
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                this.updateAttachModel(saleListFirst, row);
                this.showImages(saleList, 0);
                this.getPageCache().put("urlList", saleList.toJSONString());
            }
            // Ordinary attachments get one row each, created after the list row, so the list row
            // is always row 0 when it exists.
            for (int j = 0; j < attachList.size(); j++) {
                JSONObject attach = attachList.getJSONObject(j);
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                this.updateAttachModel(attach, row);
            }
            //明细页签没有清单，直接显示发票详情页签附件信息
            if (saleList.size() == 0) {
                // When attachArray is non-empty and holds no list items, every item went to
                // attachList, so row 0 exists here.
                this.showImage(0);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.showImages(row);
    }


    /**
     * Works on the passed object itself: file type "2" is flagged showImage and any other type
     * showOther, the preview URL and type from localUrl are merged in, and rotation starts empty.
     */
    private JSONObject handleAttachList(JSONObject attach) {
        if (attach == null) {
            return null;
        }
        String fileType = attach.getString("fileType");
        if ("2".equals(fileType)) {
            attach.put("displayFlag", "showImage");
        } else {
            attach.put("displayFlag", "showOther");
        }
        String url = attach.getString("localUrl");
        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
        attach.putAll(previewMap);
        attach.put("rotateDeg", "");
        return attach;
    }

    private void updateAttachModel(JSONObject attach, int row) {
        Long attachCategory = attach.getLong("attachCategory");
        String fileType = attach.getString("fileType");
        // Sequence numbers are 1-based, so row 0 shows 1 and row 2 shows 3.
        this.getModel().setValue("fseq", row + 1, row);
        String url = attach.getString("localUrl");
        this.getModel().setValue("attach_url", url, row);
        this.getModel().setValue("file_type", fileType, row);
        this.getModel().setValue("attach_category", attachCategory, row);
        this.getModel().setValue("attach_name", attach.get("attachName"), row);
        this.getModel().setValue("create_time", attach.get("createTime"), row);
        // The remark is read through CommonUtils.getJsonValue from either the attachRemark or the
        // remark key.
        this.getModel().setValue("attach_remark", CommonUtils.getJsonValue(attach, String.class, "attachRemark", "remark"), row);
    }

    private void showImages(JSONArray urlList, int row) {
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        map.put("currentIndex", row);
        // The previous and next buttons are enabled only for lists of two or more, and the
        // timestamp makes each payload differ from the one before.
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    private void showImages(int row) {
        String urlListStr = this.getPageCache().get("urlList");
        // Clicking the list row resets the preview to index 0 and rewrites row 0 with the first
        // item, undoing any change made by an imageIndex event; other rows get a preview of one
        // file.
        if (row == 0 && !StringUtils.isEmpty(urlListStr)) {
            JSONArray urlList = JSONArray.parseArray(urlListStr);
            this.showImages(urlList, row);
            JSONObject attach = urlList.getJSONObject(0);
            this.updateAttachModel(attach, 0);
        } else {
            showImage(row);
        }
    }

    private void showImage(int row) {
        // The preview is built from the values stored in the row, not from the original parameter.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, row);
        String url = entryRowEntity.getString("attach_url");
        String fileType = entryRowEntity.getString("file_type");
        // 附件地址
        Map<String, Object> urlMap = new HashMap<>(8);
        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
        urlMap.putAll(previewMap);
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        urlList.add(urlMap);
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        // Same rule as for list items, but compared without regard to case.
        if ("2".equalsIgnoreCase(fileType)) {
            map.put("displayFlag", "showImage");
        } else {
            map.put("displayFlag", "showOther");
        }
        // A single-item list, so the buttons are always hidden here.
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }
}
