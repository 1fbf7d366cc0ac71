package onetouch.share;

import android.os.Bundle;

import org.json.JSONObject;

import app.share.ShareData;

/**
 * Only onNfcTouchEvent must be implemented. Every other callback defaults to doing nothing, so
 * implementers override just what they handle.
 */
public interface TouchCallback {
    /**
     * 接收的数据callback
     * @param shareData 接收的数据
     */
    default void onShareEvent(ShareData shareData) {

    };

    /**
     * @param resultState codeNum state 结果
     * @param pkgName 扩展参数
     */
    default void onAppStatus(int resultState, String pkgName) {

    };

    /**
     * 业务处理接口
     * @param touchId 触碰id
     * @param devType 设备类型
     * @param isSource 是否是碰一碰发送端
     * @param deviceObject 设备json
     * @param bundle 其他参数
     */
    void onNfcTouchEvent(int touchId, int devType, boolean isSource, JSONObject deviceObject, Bundle bundle);

    default void onExtraBundle(Bundle extraBundle) {

    };

    default void onTouchWaiting(int touchId, Bundle bundle, JSONObject deviceObject) {

    };
}
