package powerkit;

/** Stand-in for the power-management SDK's connection listener. */
public interface PowerKitListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
