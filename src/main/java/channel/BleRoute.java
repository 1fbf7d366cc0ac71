package channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The BLE route a sheer-channel packet came by, as the data bus sends it with transferWith: the peer
 * device it came from (null when the bus names none).
 */
public class BleRoute implements Parcelable {
    public static final Creator<BleRoute> CREATOR = new Creator<BleRoute>() {
        @Override
        public BleRoute createFromParcel(Parcel parcel) {
            BleRoute route = new BleRoute();
            route.device = parcel.readString();
            return route;
        }

        @Override
        public BleRoute[] newArray(int size) {
            return new BleRoute[size];
        }
    };

    private String device;

    public String getDevice() {
        return device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(device);
    }
}
