package receive;

import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseShareInfo;

/**
 * What the receive side is told of an incoming share by the nearby service's receive listener:
 * the offer, its cancel, an error before it was confirmed, and the sender's profile picture.
 */
public interface ChannelConfig {
    void onReceive2(BaseShareInfo baseShareInfo, IDTCPReceiver dtcpRecv);

    void onReceiveCancel(IDTCPReceiver dtcpRecv);

    void onErrorBeforeConfirm(IDTCPReceiver dtcpRecv, int error);

    void onProfilePictureReceive(byte[] bytes);
}
