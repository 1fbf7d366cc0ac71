package receiver;

import com.hihonor.nearbysdk.DTCP.IDTCPReceiveListener;
import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseShareInfo;

import receive.ReceiverListener;

/**
 * The receive listener the share adapter registers with the nearby service; it hands each
 * incoming share, cancel, early error and profile picture to the ReceiverListener.
 */
public class ReceiverCallback extends IDTCPReceiveListener.Stub {
    private final ReceiverListener listener;

    public ReceiverCallback(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive2(BaseShareInfo shareInfo, IDTCPReceiver receiver) {
        listener.onReceive2(shareInfo, receiver);
    }

    @Override
    public void onReceiveCancel(IDTCPReceiver receiver) {
        listener.onReceiveCancel(receiver);
    }

    @Override
    public void onErrorBeforeConfirm(IDTCPReceiver receiver, int error) {
        listener.onErrorBeforeConfirm(receiver, error);
    }

    @Override
    public void onProfilePictureReceive(byte[] picture) {
        listener.onProfilePictureReceive(picture);
    }
}
