package stats.listener;

/**
 * 上传失败的监听接口
 */
public interface FailureListener {

    /**
     * 上传失败
     */
    void onError(String error);
}
