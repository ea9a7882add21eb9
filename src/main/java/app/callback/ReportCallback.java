package app.callback;

import app.http.model.StatisticsRecord;

import java.util.ArrayList;

/**
 * 统计上传数据回执
 */
public interface ReportCallback {
    /**
     * 读取缓存的统计上传数据回调
     * @param state   状态
     * @param reports 统计上传数据
     */
    void onReportsLoaded(boolean state, ArrayList<StatisticsRecord> reports);

    /**
     * 上传结果回执
     * @param id      状态
     * @param message 描述信息
     * @param json    数据
     */
    void onUploadResult(boolean id, String message, String json);

    /**
     * 上传失败
     * @param code    状态码
     * @param message 描述信息
     */
    void onFailure(String code, String message);
}
