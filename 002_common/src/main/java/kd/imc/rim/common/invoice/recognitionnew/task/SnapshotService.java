/*
 * Attaches a downloaded file to an existing invoice. The download record found by its fileid
 * supplies the address and the type, and the type decides which url columns of the invoice's file
 * row receive that address. Both the download and the invoice must exist before anything is
 * written. On success the refreshed file data for the serial number is returned.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 发票文件更新：按文件id（rim_download_file.fileid，文件地址的md5）找到的文件按类型设为发票的版式文件或影像
 */
public class SnapshotService {

    public JSONObject updateInvoiceFile(String fileHash, String serialNo) {
        DynamicObject download = QueryServiceHelper.queryOne("rim_download_file", "file_url,file_type",
                new QFilter("fileid", "=", fileHash).toArray());
        if (download == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("文件不存在", "SnapshotService_0", "imc-rim-common"));
        }
        if (!QueryServiceHelper.exists("rim_invoice", new QFilter("serial_no", "=", serialNo).toArray())) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票不存在", "SnapshotService_1", "imc-rim-common"));
        }
        String url = download.getString("file_url");
        // Image types fill both snapshot_url and image_url with the same address. pdf, ofd and xml
        // fill the column named after the type, so "ofd" writes ofd_url.
        String fileType = FileUtils.convertFileType(download.getString("file_type"));
        DynamicObject file = FpzsInvoiceCollectService.loadFile(serialNo);
        if (FileUtils.isImage(fileType)) {
            file.set("snapshot_url", url);
            file.set("image_url", url);
        } else if ("pdf".equals(fileType) || "ofd".equals(fileType) || "xml".equals(fileType)) {
            file.set(fileType + "_url", url);
        } else {
            // Any other type returns an error before update_time is changed or anything is saved.
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("不支持的文件类型", "SnapshotService_2", "imc-rim-common"));
        }
        file.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{file});
        // The file data is read back through FpzsInvoiceCollectService after the save, so the
        // response reflects the stored row.
        return ResultContant.createSuccessJSONObject(new FpzsInvoiceCollectService().getFileBySerial(serialNo));
    }
}
