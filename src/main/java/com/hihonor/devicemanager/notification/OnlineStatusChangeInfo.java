/*
 * Reports a change in a device's online state as a Parcelable. It holds the kind of change, the
 * scenes it matches and the list of current online types. Both nested enums parcel themselves as
 * their ordinal. The outer writeToParcel and the parcel constructor move the three fields in the
 * same order: enum, enum, list. All fields are final, so an instance is fixed once built and is
 * only read through getters.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.OnlineType;

import java.util.List;

/**
 * callback of online status changed.
 *
 */
public class OnlineStatusChangeInfo implements Parcelable {

    /**
     * changedType.
     */
    public enum OnlineStatusChangeType implements Parcelable {
        /**
         * 上线类型
         */
        ONLINE,
        /**
         * 下线类型
         */
        OFFLINE,
        /**
         * 更新类型
         */
        UPDATE,
        ;

        /**
         * Decoding falls back instead of failing. With three constants, an ordinal of 3 or higher
         * becomes ONLINE.
         */
        public static final Creator<OnlineStatusChangeType> CREATOR = new Creator<OnlineStatusChangeType>() {
            @Override
            public OnlineStatusChangeType createFromParcel(Parcel parcel) {
                int ordinal = parcel.readInt();
                if (ordinal >= OnlineStatusChangeType.values().length) {
                    return ONLINE;
                }
                return OnlineStatusChangeType.values()[ordinal];
            }

            @Override
            public OnlineStatusChangeType[] newArray(int i) {
                return new OnlineStatusChangeType[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Only the ordinal is sent, so the constant order must match on both sides.
            parcel.writeInt(ordinal());
        }
    }

    /**
     * Callback match scenes.
     */
    public enum NotificationMatchType implements Parcelable {
        /**
         * ALL type.
         */
        MATCH_ALL,
        /**
         * the nearby type.
         */
        MATCH_NEARBY,
        /**
         * the cloud type.
         */
        MATCH_CLOUD,
        ;
        /**
         * Uses the same fallback as the change type: an ordinal of 3 or more is read as MATCH_ALL.
         */
        public static final Creator<NotificationMatchType> CREATOR = new Creator<NotificationMatchType>() {
            @Override
            public NotificationMatchType createFromParcel(Parcel parcel) {
                int ordinal = parcel.readInt();
                if (ordinal >= NotificationMatchType.values().length) {
                    return MATCH_ALL;
                }
                return NotificationMatchType.values()[ordinal];
            }

            @Override
            public NotificationMatchType[] newArray(int i) {
                return new NotificationMatchType[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }
    }

    public static final Creator<OnlineStatusChangeInfo> CREATOR = new Creator<OnlineStatusChangeInfo>() {
        @Override
        public OnlineStatusChangeInfo createFromParcel(Parcel parcel) {
            return new OnlineStatusChangeInfo(parcel);
        }

        @Override
        public OnlineStatusChangeInfo[] newArray(int size) {
            return new OnlineStatusChangeInfo[size];
        }
    };

    /**
     * online status change type.
     */
    private final OnlineStatusChangeType onlineStatusChangeType;

    /**
     * notification match type of current type.
     */
    private final NotificationMatchType notificationMatchType;

    /**
     * current type.
     */
    private final List<OnlineType> curOnlineType;

    /**
     * The list is stored as passed, with no copy, so later changes the caller makes to it show
     * through getCurOnlineType.
     */
    public OnlineStatusChangeInfo(OnlineStatusChangeType onlineStatusChangeType,
        NotificationMatchType notificationMatchType, List<OnlineType> curOnlineType) {
        this.onlineStatusChangeType = onlineStatusChangeType;
        this.notificationMatchType = notificationMatchType;
        this.curOnlineType = curOnlineType;
    }

    private OnlineStatusChangeInfo(Parcel parcel) {
        // The two enums are read with readParcelable, which relies on the class name written by
        // writeParcelable. The list is read with OnlineType.CREATOR directly because
        // writeTypedList stores no class names.
        this.onlineStatusChangeType = parcel.readParcelable(getClass().getClassLoader());
        this.notificationMatchType = parcel.readParcelable(getClass().getClassLoader());
        // A list written as null comes back null here, not empty.
        this.curOnlineType = parcel.createTypedArrayList(OnlineType.CREATOR);
    }

    /**
     * Get the current online types.
     *
     * @return The online types.
     */
    public List<OnlineType> getCurOnlineType() {
        // Returns the stored list itself, which can be null after unparcelling a null list.
        return curOnlineType;
    }

    /**
     * Get the current notification match type.
     *
     * @return The notification match type.
     */
    public NotificationMatchType getNotificationMatchType() {
        return notificationMatchType;
    }

    /**
     * Get the current type of the current device.
     *
     * @return Change type.
     */
    public OnlineStatusChangeType getOnlineStatusChangeType() {
        return onlineStatusChangeType;
    }

    /**
     * describe contents.
     *
     * @return int
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * write to parcel.
     *
     * @param parcel to write
     * @param i flag
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must mirror the parcel constructor; swapping the two enum writes would hand
        // each field a value of the wrong type.
        parcel.writeParcelable(onlineStatusChangeType, 0);
        parcel.writeParcelable(notificationMatchType, 0);
        parcel.writeTypedList(curOnlineType);
    }
}
