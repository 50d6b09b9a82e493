/*
 * Upload operation that asks the client to pick files through mobileFileUpload rather than the
 * camera; event handling and polling come from UploadOperateService.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件上传：客户端选择文件上传（mobileFileUpload），识别与轮询同拍照上传
 */
public class AttachOperateService extends UploadOperateService {

    public AttachOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getClientMethod() {
        return "mobileFileUpload";
    }
}
