package app.nearby;

/**
 * 字符串监听器接口
 */
public interface StringsListener {
    /**
     * 接收字符串回调
     *
     * @param channel 通道
     * @param strings 字符串数组
     */
    void onStringsReceived(Channel channel, String[] strings);
}
