package stats.listener;

/**
 * 上传的结果监听
 */
public interface ResultListener {

    /**
     * 上传结束
     * @param flag 协议号
     * @param result 上传结果信息
     */
    void onResult(int flag, String result);
}
