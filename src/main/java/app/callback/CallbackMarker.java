package app.callback;

/**
 * 回调标记接口
 */
public interface CallbackMarker {
}
