package app.nearby;

import channel.BleRoute;

/**
 * 包回调接口
 */
public interface PacketCallback {
    /**
     * 包到达回调
     *
     * @param ch 通道
     * @param ro 路由
     * @param packet 包数据
     */
    void onPacket(Channel ch, BleRoute ro, byte[] packet);
}
