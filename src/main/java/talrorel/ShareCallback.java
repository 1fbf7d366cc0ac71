package talrorel;

/**
 * 回调接口：状态变化与数据接收。
 *
 **/
public interface ShareCallback {
    /**
     * 状态变化通知
     *
     * @param type 类型
     * @param state 状态或错误码
     * @param deviceInfo 设备信息，可以为空
     */
    void onStateChanged(int type, int state, String deviceInfo);

    /**
     * 数据传输接收
     *
     * @param type 数据类型
     * @param content 数据内容
     */
    void onDataReceived(int type, String content);
}
