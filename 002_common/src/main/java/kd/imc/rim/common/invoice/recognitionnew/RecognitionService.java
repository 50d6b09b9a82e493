/*
 * Defines invoice recognition and caches raw recognition output in rim_recognition_result, keyed
 * by the file's md5 together with a service type. newInstance always returns an
 * AwsRecognitionService. The default methods give any implementation a lookup of a stored result
 * and a save that replaces it. A caller can therefore try getRecognitionResultFromDb before
 * recognizing and call saveRecognition afterwards.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;

/**
 * 发票识别服务；默认方法按文件md5和识别服务类型在 rim_recognition_result 中缓存识别原始结果
 */
public interface RecognitionService {

    static RecognitionService newInstance() {
        return new AwsRecognitionService();
    }

    RecognitionResult recognitionInvoice(RecognitionParam recognitionParam);

    String getServiceType(RecognitionParam recognitionParam);

    /**
     * @return 没有缓存时为null
     */
    default String getRecognitionResultFromDb(RecognitionParam recognitionParam, String serviceType) {
        // The hash is recomputed from the content on each call (see RecognitionParam.getFileHash),
        // so params with identical bytes reach the same cache row whatever their file names.
        DynamicObject obj = QueryServiceHelper.queryOne("rim_recognition_result", "result_tag", new QFilter[]{
                new QFilter("file_hash", "=", recognitionParam.getFileHash()), new QFilter("service_type", "=", serviceType)});
        return obj == null ? null : obj.getString("result_tag");
    }

    default void saveRecognition(RecognitionParam recognitionParam, String serviceType, String result, long costTime) {
        QFilter[] filters = {new QFilter("file_hash", "=", recognitionParam.getFileHash()),
                new QFilter("service_type", "=", serviceType)};
        // Any row with the same hash and service type is deleted before the insert, so this method
        // leaves one row per pair. The delete and the save are separate calls, so the row is
        // absent in between.
        DeleteServiceHelper.delete("rim_recognition_result", filters);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_recognition_result");
        obj.set("file_hash", recognitionParam.getFileHash());
        obj.set("service_type", serviceType);
        obj.set("file_name", recognitionParam.getFileName());
        obj.set("result_tag", result);
        obj.set("cost_time", costTime);
        obj.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
