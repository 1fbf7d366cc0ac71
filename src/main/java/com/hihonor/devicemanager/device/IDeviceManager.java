/*
 * Defines the Binder contract of the device manager service and both ends of it. Stub, on the
 * service side, decodes a numbered transaction, calls the matching method and writes the reply.
 * Proxy, on the client side, writes the same arguments in the same order, transacts, and decodes
 * the reply. For the request types that come back filled, Stub writes the request again after the
 * call and Proxy reads it into the caller's own object, so the caller sees the service's changes
 * without a return value. asInterface chooses between the local Stub and a Proxy.
 */
package com.hihonor.devicemanager.device;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.ProductModel;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.ota.OtaControlRequest;

import java.util.List;

/**
 * The device manager service: devices, their properties, services and events, and the watchers
 * told of their changes. Requests the service answers in place are sent both ways.
 */
public interface IDeviceManager extends IInterface {
    /**
     * This token is written first into every outgoing call parcel and checked by Stub before any
     * argument is read. It is also the key that attachInterface and queryLocalInterface use to
     * find an in-process implementation.
     */
    String DESCRIPTOR = "com.hihonor.devicemanager.device.IDeviceManager";

    /**
     * The Bundle is an in-out argument: Stub writes it back after the call, and Proxy reads the
     * reply into the same Bundle object the caller passed.
     */
    void getSimpleData(Bundle params) throws RemoteException;

    /**
     * Same in-out handling as getSimpleData: whatever the service puts into the Bundle reaches the
     * caller's object.
     */
    void setSimpleData(Bundle params) throws RemoteException;

    /**
     * The result may be null; it travels as a 0 marker with no body.
     */
    Device getLocalDevice() throws RemoteException;

    /**
     * A null list from the service reaches the caller as null, because writeTypedList marks it
     * with -1 and createTypedArrayList turns that back into null.
     */
    List<Device> getDevice(DeviceGetRequest request) throws RemoteException;

    List<Device> getCloudDevice(DeviceGetRequest request) throws RemoteException;

    /**
     * Nothing is returned; the properties found come back inside the caller's request object,
     * which Proxy refreshes from the reply.
     */
    void getProperties(PropertyGetRequest request) throws RemoteException;

    /**
     * The request is sent and then refreshed from the reply, so fields the service sets become
     * visible on the caller's request.
     */
    void updateDevice(DeviceUpdateRequest request) throws RemoteException;

    void controlDevice(DeviceControlRequest request) throws RemoteException;

    void setDeviceNickName(DeviceNameUpdateRequest request) throws RemoteException;

    /**
     * Subscribe and unsubscribe both refresh the caller's request from the reply, like the other
     * in-out requests.
     */
    void subscriblePropertyMsgHandle(PropertySubRequest request) throws RemoteException;

    void unsubscriblePropertyMsgHandle(PropertyUnsubRequest request) throws RemoteException;

    /**
     * The events found come back in the caller's EventGetRequest: Proxy calls its readFromParcel
     * on the reply, which also rewrites its node id and event id map.
     */
    void getEvents(EventGetRequest request) throws RemoteException;

    /**
     * This call and the ones through reportSubDevType only send the request; the reply carries
     * nothing but the exception status, so the caller's request is left as it was.
     */
    void deleteDevice(DeviceDeleteRequest request) throws RemoteException;

    void verifyDevice(VerifyDeviceRequest request) throws RemoteException;

    void refreshDevice(DeviceRefreshRequest request) throws RemoteException;

    void accountLogout(AccountLogoutRequest request) throws RemoteException;

    void proxyRegisterDevice(ProxyRegisterRequest request) throws RemoteException;

    void proxyUnregisterDevice(ProxyRegisterRequest request) throws RemoteException;

    void reportSubDevType(ReportSubDevTypeRequest request) throws RemoteException;

    /**
     * The three strings travel in this parameter order, and Stub reads them in the same order; the
     * Property result may be null.
     */
    Property getSubDevType(String deviceId, String serviceId, String propertyId) throws RemoteException;

    void wakeUpDevice(DeviceWakeUpRequest request) throws RemoteException;

    void readCharacteristic(CharacteristicReadRequest request) throws RemoteException;

    void writeCharacteristic(CharacteristicWriteRequest request) throws RemoteException;

    /**
     * The two strings are written product id first; the ProductModel result may be null.
     */
    ProductModel getDeviceProductModel(String productId, String deviceId) throws RemoteException;

    /**
     * A null list survives the call as null through writeStringList and createStringArrayList.
     */
    List<String> getEarPhoneDeviceNodeIds(String nodeId) throws RemoteException;

    /**
     * The state comes back as a bare int written by writeInt.
     */
    int getLinkState(String nodeId) throws RemoteException;

    void setEarphoneCfg(String nodeId, String earphoneCfg) throws RemoteException;

    /**
     * The delay travels as a 64-bit long, so its full range reaches the service.
     */
    void setOfflineDelayTime(String nodeId, long delayTime) throws RemoteException;

    /**
     * These two methods have the same signatures as those declared by IBleDeviceManager. Here they
     * are send-only: nothing is read back into the request.
     */
    void watchDevice(DeviceWatchRequest request) throws RemoteException;

    void unwatchDevice(DeviceUnwatchRequest request) throws RemoteException;

    /**
     * An in-out request: the reply refreshes the caller's OtaControlRequest.
     */
    void doOtaControl(OtaControlRequest request) throws RemoteException;

    /**
     * The service side: extend it and hand it to the client as the binder.
     */
    abstract class Stub extends Binder implements IDeviceManager {
        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's index. FIRST_CALL_TRANSACTION is
         * 1, so getSimpleData is 1 and doOtaControl is 31. Proxy sends these numbers and Stub
         * switches on them, so both ends must use the same numbering for a call to reach the
         * intended method.
         */
        static final int TRANSACTION_getSimpleData = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setSimpleData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getLocalDevice = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDevice = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCloudDevice = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getProperties = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_updateDevice = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_controlDevice = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setDeviceNickName = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_subscriblePropertyMsgHandle = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_unsubscriblePropertyMsgHandle = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getEvents = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_deleteDevice = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_verifyDevice = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_refreshDevice = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_accountLogout = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_proxyRegisterDevice = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_proxyUnregisterDevice = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_reportSubDevType = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getSubDevType = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_wakeUpDevice = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_readCharacteristic = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_writeCharacteristic = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getDeviceProductModel = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getEarPhoneDeviceNodeIds = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getLinkState = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setEarphoneCfg = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setOfflineDelayTime = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_watchDevice = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_unwatchDevice = IBinder.FIRST_CALL_TRANSACTION + 29;
        /**
         * This is the highest code; the range check in onTransact is written against the same
         * offset of 30, so a new method also needs that bound raised.
         */
        static final int TRANSACTION_doOtaControl = IBinder.FIRST_CALL_TRANSACTION + 30;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * return it directly to callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself when the binder lives in this process, otherwise a Proxy that
         * transacts with it.
         */
        public static IDeviceManager asInterface(IBinder obj) {
            // A null binder, for example before the service is connected, yields null rather than
            // a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Within the service's own process this returns the Stub attached in the constructor,
            // so calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceManager) {
                return (IDeviceManager) iin;
            }
            // The binder belongs to another process, so every method call is marshalled through
            // transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, while Proxy returns the remote binder it wraps.
            return this;
        }

        /**
         * For each call code it reads the arguments in the order Proxy wrote them, invokes the
         * implementation, writes the no-exception status, and then writes any result or refreshed
         * request. Returning true tells Binder the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binder's descriptor query is answered before the token check, because that
            // transaction carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // With FIRST_CALL_TRANSACTION equal to 1, codes 1 through 31 are handled here. A code
            // such as 32 or 0 goes to Binder's default handling before any argument is read.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 30) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token Proxy wrote with writeInterfaceToken; a parcel for another interface
            // makes this throw SecurityException instead of being misread as arguments.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getSimpleData: {
                    // The leading int is the null marker from writeTyped: 0 means null and no body
                    // follows, so the Bundle is read only when the marker is non-zero.
                    Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    getSimpleData(params);
                    // The status must precede any result, because Proxy calls readException before
                    // reading the rest of the reply.
                    reply.writeNoException();
                    // Writing the Bundle back after the call is what carries the service's changes
                    // to the caller's object on the Proxy side.
                    writeTyped(reply, params);
                    return true;
                }
                case TRANSACTION_setSimpleData: {
                    Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    setSimpleData(params);
                    reply.writeNoException();
                    writeTyped(reply, params);
                    return true;
                }
                case TRANSACTION_getLocalDevice: {
                    // The local device may be null; writeTyped encodes that as a lone 0.
                    Device result = getLocalDevice();
                    reply.writeNoException();
                    writeTyped(reply, result);
                    return true;
                }
                case TRANSACTION_getDevice: {
                    DeviceGetRequest request = data.readInt() != 0 ? DeviceGetRequest.CREATOR.createFromParcel(data) : null;
                    List<Device> result = getDevice(request);
                    reply.writeNoException();
                    // writeTypedList writes the size first, or -1 for a null list, followed by
                    // each Device.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getCloudDevice: {
                    DeviceGetRequest request = data.readInt() != 0 ? DeviceGetRequest.CREATOR.createFromParcel(data) : null;
                    List<Device> result = getCloudDevice(request);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getProperties: {
                    PropertyGetRequest request = data.readInt() != 0 ? PropertyGetRequest.CREATOR.createFromParcel(data) : null;
                    getProperties(request);
                    reply.writeNoException();
                    // The request is written back after getProperties has filled it, in its own
                    // writeToParcel layout, which Proxy's readFromParcel then consumes.
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_updateDevice: {
                    DeviceUpdateRequest request = data.readInt() != 0 ? DeviceUpdateRequest.CREATOR.createFromParcel(data) : null;
                    updateDevice(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_controlDevice: {
                    DeviceControlRequest request = data.readInt() != 0 ? DeviceControlRequest.CREATOR.createFromParcel(data) : null;
                    controlDevice(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_setDeviceNickName: {
                    DeviceNameUpdateRequest request = data.readInt() != 0 ? DeviceNameUpdateRequest.CREATOR.createFromParcel(data) : null;
                    setDeviceNickName(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_subscriblePropertyMsgHandle: {
                    PropertySubRequest request = data.readInt() != 0 ? PropertySubRequest.CREATOR.createFromParcel(data) : null;
                    subscriblePropertyMsgHandle(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_unsubscriblePropertyMsgHandle: {
                    PropertyUnsubRequest request = data.readInt() != 0 ? PropertyUnsubRequest.CREATOR.createFromParcel(data) : null;
                    unsubscriblePropertyMsgHandle(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_getEvents: {
                    EventGetRequest request = data.readInt() != 0 ? EventGetRequest.CREATOR.createFromParcel(data) : null;
                    getEvents(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_deleteDevice: {
                    // Send-only calls stop after the status, so Proxy must not read a marker for
                    // them; the two sides have to agree on which calls write back.
                    DeviceDeleteRequest request = data.readInt() != 0 ? DeviceDeleteRequest.CREATOR.createFromParcel(data) : null;
                    deleteDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_verifyDevice: {
                    VerifyDeviceRequest request = data.readInt() != 0 ? VerifyDeviceRequest.CREATOR.createFromParcel(data) : null;
                    verifyDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshDevice: {
                    DeviceRefreshRequest request = data.readInt() != 0 ? DeviceRefreshRequest.CREATOR.createFromParcel(data) : null;
                    refreshDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_accountLogout: {
                    AccountLogoutRequest request = data.readInt() != 0 ? AccountLogoutRequest.CREATOR.createFromParcel(data) : null;
                    accountLogout(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_proxyRegisterDevice: {
                    ProxyRegisterRequest request = data.readInt() != 0 ? ProxyRegisterRequest.CREATOR.createFromParcel(data) : null;
                    proxyRegisterDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_proxyUnregisterDevice: {
                    ProxyRegisterRequest request = data.readInt() != 0 ? ProxyRegisterRequest.CREATOR.createFromParcel(data) : null;
                    proxyUnregisterDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportSubDevType: {
                    ReportSubDevTypeRequest request = data.readInt() != 0 ? ReportSubDevTypeRequest.CREATOR.createFromParcel(data) : null;
                    reportSubDevType(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSubDevType: {
                    // The reading order must match the writeString order in Proxy.getSubDevType:
                    // device id, then service id, then property id.
                    String deviceId = data.readString();
                    String serviceId = data.readString();
                    String propertyId = data.readString();
                    Property result = getSubDevType(deviceId, serviceId, propertyId);
                    reply.writeNoException();
                    // A null Property is written as a single 0 marker.
                    writeTyped(reply, result);
                    return true;
                }
                case TRANSACTION_wakeUpDevice: {
                    DeviceWakeUpRequest request = data.readInt() != 0 ? DeviceWakeUpRequest.CREATOR.createFromParcel(data) : null;
                    wakeUpDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readCharacteristic: {
                    CharacteristicReadRequest request = data.readInt() != 0 ? CharacteristicReadRequest.CREATOR.createFromParcel(data) : null;
                    readCharacteristic(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_writeCharacteristic: {
                    CharacteristicWriteRequest request = data.readInt() != 0 ? CharacteristicWriteRequest.CREATOR.createFromParcel(data) : null;
                    writeCharacteristic(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                case TRANSACTION_getDeviceProductModel: {
                    String productId = data.readString();
                    String deviceId = data.readString();
                    // ProductModel.CREATOR on the Proxy side reads the two strings this
                    // writeToParcel produces.
                    ProductModel result = getDeviceProductModel(productId, deviceId);
                    reply.writeNoException();
                    writeTyped(reply, result);
                    return true;
                }
                case TRANSACTION_getEarPhoneDeviceNodeIds: {
                    String nodeId = data.readString();
                    List<String> result = getEarPhoneDeviceNodeIds(nodeId);
                    reply.writeNoException();
                    // writeStringList writes -1 for a null list, so the caller gets null rather
                    // than an empty list.
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_getLinkState: {
                    String nodeId = data.readString();
                    int result = getLinkState(nodeId);
                    reply.writeNoException();
                    // The int goes back unchanged; Proxy reads it with readInt right after the
                    // status.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setEarphoneCfg: {
                    String nodeId = data.readString();
                    String earphoneCfg = data.readString();
                    setEarphoneCfg(nodeId, earphoneCfg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOfflineDelayTime: {
                    String nodeId = data.readString();
                    // readLong matches the writeLong in Proxy.setOfflineDelayTime; reading an int
                    // here would misalign the parcel.
                    long delayTime = data.readLong();
                    setOfflineDelayTime(nodeId, delayTime);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_watchDevice: {
                    // No write-back follows, unlike the in-out requests.
                    DeviceWatchRequest request = data.readInt() != 0 ? DeviceWatchRequest.CREATOR.createFromParcel(data) : null;
                    watchDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unwatchDevice: {
                    DeviceUnwatchRequest request = data.readInt() != 0 ? DeviceUnwatchRequest.CREATOR.createFromParcel(data) : null;
                    unwatchDevice(request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doOtaControl: {
                    // This is the last in-out case: the request is rewritten after the call so
                    // Proxy can refresh the caller's object.
                    OtaControlRequest request = data.readInt() != 0 ? OtaControlRequest.CREATOR.createFromParcel(data) : null;
                    doOtaControl(request);
                    reply.writeNoException();
                    writeTyped(reply, request);
                    return true;
                }
                // Falls back to Binder's own handling for a code that none of the cases match.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * int 1 and the object, or int 0 alone for null.
         */
        static void writeTyped(Parcel parcel, android.os.Parcelable value) {
            // Proxy uses this to write request arguments, and Stub uses it to write results and
            // refreshed requests, so both directions share one marker format.
            if (value == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            // The same flag is passed whether a request or a reply is being written; the
            // Parcelable may use it to know its parcel is a returned value.
            value.writeToParcel(parcel, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        /**
         * Only asInterface creates a Proxy, and only when the binder has no local implementation.
         * Each method obtains two parcels, writes the token and arguments, transacts
         * synchronously, checks the status, and decodes the result.
         */
        private static class Proxy implements IDeviceManager {
            /**
             * This is the binder of the service in the other process; every call goes through its
             * transact.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the wrapped binder lets asInterface or the Binder framework identify
                // the same remote object again.
                return remote;
            }

            @Override
            public void getSimpleData(Bundle params) throws RemoteException {
                // Data and reply come from Parcel's pool, so both must be recycled once the call
                // ends.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first, because Stub's enforceInterface reads it before
                    // any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTyped sends a 0 for a null Bundle; Stub then calls the implementation
                    // with null.
                    writeTyped(data, params);
                    // Flags 0 make this a two-way call: the calling thread waits until the service
                    // has written the reply.
                    remote.transact(TRANSACTION_getSimpleData, data, reply, 0);
                    // If the service side wrote an exception in place of the no-exception status,
                    // it is thrown here, and the finally block still recycles both parcels.
                    reply.readException();
                    // This marker is the one Stub's writeTyped put before the returned Bundle;
                    // when it is 0 the caller's Bundle is left as it was.
                    if (reply.readInt() != 0) {
                        // The reply is read into the caller's own Bundle, so the service's data
                        // appears in the object passed in.
                        params.readFromParcel(reply);
                    }
                } finally {
                    // The parcels are recycled in the finally block so they go back to the pool
                    // even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSimpleData(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, params);
                    remote.transact(TRANSACTION_setSimpleData, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        params.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Device getLocalDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getLocalDevice, data, reply, 0);
                    reply.readException();
                    // A 0 marker means the service returned null, and no Device body follows.
                    Device result = reply.readInt() != 0 ? Device.CREATOR.createFromParcel(reply) : null;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Device> getDevice(DeviceGetRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_getDevice, data, reply, 0);
                    reply.readException();
                    // A -1 size written for a null list comes back as null here, not as an empty
                    // list.
                    List<Device> result = reply.createTypedArrayList(Device.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Device> getCloudDevice(DeviceGetRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_getCloudDevice, data, reply, 0);
                    reply.readException();
                    List<Device> result = reply.createTypedArrayList(Device.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getProperties(PropertyGetRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_getProperties, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        // The request's readFromParcel overwrites its fields with the values the
                        // service wrote back, so it must read in the same order that its
                        // writeToParcel writes.
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateDevice(DeviceUpdateRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_updateDevice, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void controlDevice(DeviceControlRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_controlDevice, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDeviceNickName(DeviceNameUpdateRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_setDeviceNickName, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subscriblePropertyMsgHandle(PropertySubRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_subscriblePropertyMsgHandle, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unsubscriblePropertyMsgHandle(PropertyUnsubRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_unsubscriblePropertyMsgHandle, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getEvents(EventGetRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_getEvents, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        // For EventGetRequest this refreshes the node id, the event id map and the
                        // service's event map in a single pass.
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteDevice(DeviceDeleteRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_deleteDevice, data, reply, 0);
                    // Only the status is read, because Stub writes nothing after it for this call.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void verifyDevice(VerifyDeviceRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_verifyDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void refreshDevice(DeviceRefreshRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_refreshDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void accountLogout(AccountLogoutRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_accountLogout, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void proxyRegisterDevice(ProxyRegisterRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_proxyRegisterDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void proxyUnregisterDevice(ProxyRegisterRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_proxyUnregisterDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportSubDevType(ReportSubDevTypeRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_reportSubDevType, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Property getSubDevType(String deviceId, String serviceId, String propertyId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // These three writes must stay in the order Stub reads them.
                    data.writeString(deviceId);
                    data.writeString(serviceId);
                    data.writeString(propertyId);
                    remote.transact(TRANSACTION_getSubDevType, data, reply, 0);
                    reply.readException();
                    // A non-zero marker means a Property body follows, decoded by its CREATOR.
                    Property result = reply.readInt() != 0 ? Property.CREATOR.createFromParcel(reply) : null;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void wakeUpDevice(DeviceWakeUpRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_wakeUpDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void readCharacteristic(CharacteristicReadRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_readCharacteristic, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void writeCharacteristic(CharacteristicWriteRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_writeCharacteristic, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ProductModel getDeviceProductModel(String productId, String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(productId);
                    data.writeString(deviceId);
                    remote.transact(TRANSACTION_getDeviceProductModel, data, reply, 0);
                    reply.readException();
                    // ProductModel.CREATOR reads the product id and then the model, the order its
                    // writeToParcel used.
                    ProductModel result = reply.readInt() != 0 ? ProductModel.CREATOR.createFromParcel(reply) : null;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getEarPhoneDeviceNodeIds(String nodeId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nodeId);
                    remote.transact(TRANSACTION_getEarPhoneDeviceNodeIds, data, reply, 0);
                    reply.readException();
                    // Returns null when the service sent a null list, as marked by
                    // writeStringList.
                    List<String> result = reply.createStringArrayList();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getLinkState(String nodeId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nodeId);
                    remote.transact(TRANSACTION_getLinkState, data, reply, 0);
                    reply.readException();
                    // No marker precedes the int, because Stub writes it directly after the
                    // status.
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEarphoneCfg(String nodeId, String earphoneCfg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nodeId);
                    // Node id first, then the configuration string, matching Stub's reads.
                    data.writeString(earphoneCfg);
                    remote.transact(TRANSACTION_setEarphoneCfg, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOfflineDelayTime(String nodeId, long delayTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nodeId);
                    // Written as a long so Stub's readLong consumes exactly 8 bytes.
                    data.writeLong(delayTime);
                    remote.transact(TRANSACTION_setOfflineDelayTime, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void watchDevice(DeviceWatchRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request goes out with the usual null marker; nothing is decoded back
                    // beyond the status.
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_watchDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unwatchDevice(DeviceUnwatchRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_unwatchDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void doOtaControl(OtaControlRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeTyped(data, request);
                    remote.transact(TRANSACTION_doOtaControl, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        // The caller's OtaControlRequest is refreshed with whatever the service
                        // wrote into it during doOtaControl.
                        request.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
