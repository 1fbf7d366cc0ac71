package sharestate;

/**
 * Stand-in for the vendor's share-switch state sync (sharestate): the callback through which a
 * controller asks its owner to apply a switch change and tells it when the change has landed.
 */
public final class ShareSwitchSync {
    private ShareSwitchSync() {
    }

    public interface ShareControllerCallback {
        /** Maps a controller state to the owner's share mode. */
        int toShareMode(Object val);

        /** The owner applies the requested side. */
        void onSwitchChanged(boolean isOn);

        /** The change has landed (or timed out). */
        void onApplied();
    }
}
