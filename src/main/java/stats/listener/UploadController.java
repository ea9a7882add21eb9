package stats.listener;

/**
 * 上传相关功能的控制
 */
public interface UploadController {
    /**
     * 设置上传结果监听器
     */
    void setResultListener(ResultListener listener);

    /**
     * 设置上传失败监听器
     */
    void setFailureListener(FailureListener listener);
}
