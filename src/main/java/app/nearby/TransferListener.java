package app.nearby;

import java.util.List;

/**
 * 传输监听器接口
 */
public interface TransferListener {
    /**
     * 附加回调
     *
     * @param session 会话
     */
    default void onAttach(Session session) {
    }

    /**
     * 标签变更回调
     *
     * @param session 会话
     * @param tag 标签
     */
    default void onTagChanged(Session session, String tag) {
    }

    /**
     * 写入结果码回调
     *
     * @param session 会话
     * @param code 结果码
     */
    @Deprecated
    void onResultCode(Session session, int code);

    /**
     * 写入数据回调
     *
     * @param session 会话
     * @param data 数据
     */
    void onDataWritten(Session session, byte[] data);

    /**
     * 读取数据回调
     *
     * @param session 会话
     * @param data 数据
     */
    void onDataRead(Session session, byte[] data);

    /**
     * 会话关闭回调
     *
     * @param session 会话
     */
    void onSessionClosed(Session session);

    /**
     * 任务提交回调
     *
     * @param session 会话
     */
    @Deprecated
    default void onTaskCreated(Session session) {
    }

    /**
     * 文件列表回调
     *
     * @param session 会话
     * @param files   文件列表
     */
    @Deprecated
    default void onFilesListed(Session session, String[] files) {
    }

    /**
     * 传输开始回调
     *
     * @param session 会话
     * @param code    传输码
     */
    default void onTaskStarted(Session session, int code) {
    }

    /**
     * 代码变更回调
     *
     * @param session 会话
     * @param from    原代码
     * @param to      目标代码
     */
    default void onCodeChanged(Session session, int from, int to) {
    }

    /**
     * 进度更新回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param read    已读字节数
     * @param total   总字节数
     */
    default void onProgressUpdate(Session session, int id, long read, long total) {
    }

    /**
     * 状态变更回调
     *
     * @param session 会话
     * @param state   状态
     * @param tag     标签
     */
    void onStateChanged(Session session, int state, int tag);

    /**
     * 暂停回调
     *
     * @param session 会话
     * @param id      任务ID
     */
    default void onTaskPaused(Session session, int id) {
    }

    /**
     * 长度变更回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param size    大小
     */
    default void onLengthChanged(Session session, int id, long size) {
    }

    /**
     * 获取状态回调
     *
     * @param session 会话
     */
    int getState(Session session);

    /**
     * 速度更新回调
     *
     * @param session 会话
     * @param bytes   传输字节数
     * @param total   总数
     */
    default void onSpeedUpdate(Session session, long bytes, long total) {
    }

    /**
     * 分块进度回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param read    已读字节数
     * @param total   总字节数
     */
    default void onChunkProgress(Session session, int id, long read, long total) {
    }

    /**
     * 头部回调
     *
     * @param session 会话
     * @param header  头部数据
     */
    void onHeaderReceived(Session session, byte[] header);

    /**
     * 主体写入回调
     *
     * @param session 会话
     * @param body    主体数据
     */
    void onBodyReceived(Session session, byte[] body);

    /**
     * 消息回调
     *
     * @param session 会话
     * @param tag     标签
     * @param msg     消息内容
     */
    @Deprecated
    default void onMessage(Session session, int tag, String msg) {
    }

    /**
     * 块请求回调
     *
     * @param session 会话
     * @param code    代码
     * @param idx     索引
     */
    void onRangeRequested(Session session, int code, int idx);

    /**
     * 重试回调
     *
     * @param session 会话
     * @param code    代码
     * @param idx     索引
     */
    default void onRetryAttempt(Session session, int code, int idx) {
    }

    /**
     * 块完成回调
     *
     * @param session 会话
     * @param code    代码
     * @param idx     索引
     */
    void onRangeCompleted(Session session, int code, int idx);

    /**
     * 数据回调
     *
     * @param session 会话
     * @param data    数据
     */
    void onPayloadSent(Session session, byte[] data);

    /**
     * 恢复传输回调
     *
     * @param session 会话
     * @param code    代码
     * @param idx     索引
     */
    void onRangeResumed(Session session, int code, int idx);

    /**
     * 移动文件回调
     *
     * @param session 会话
     * @param tag     标签
     * @param from    源列表
     * @param to      目标列表
     */
    default void onFilesMoved(Session session, int tag, List<String> from, List<String> to) {
    }

    /**
     * 失败回调
     *
     * @param session 会话
     * @param code    代码
     * @param idx     索引
     */
    void onRangeFailed(Session session, int code, int idx);

    /**
     * 数据传输回调
     *
     * @param session 会话
     * @param sent    已完成字节数
     * @param total   总字节数
     */
    default void onBytesTransferred(Session session, long sent, long total) {
    }

    /**
     * 新增文件回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param files   文件列表
     * @param type    操作类型
     */
    default void onFilesAdded(Session session, int id, List<String> files, int type) {
    }

    /**
     * 项目更新回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param type    类型
     * @param files   文件列表
     */
    default void onItemsUpdated(Session session, int id, int type, List<String> files) {
    }

    /**
     * 移除文件回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param code    代码
     * @param files   文件列表
     * @param type    操作类型
     */
    default void onFilesRemoved(Session session, int id, int code, List<String> files, int type) {
    }

    /**
     * 元数据回调
     *
     * @param session 会话
     * @param data    元数据
     */
    default void onMetadata(Session session, byte[] data) {
    }

    /**
     * 文件状态回调
     *
     * @param session 会话
     * @param id      任务ID
     * @param files   文件列表
     */
    default void onFilesChecked(Session session, int id, List<String> files) {
    }

    /**
     * 错误发生回调
     *
     * @param session 会话
     * @param code    错误码
     * @param msg     消息
     * @param ch      通道
     */
    default void onErrorOccurred(Session session, int code, String msg, int ch) {
    }
}
