/*
 * Holds a Bluetooth device together with a display name and a last-seen time, and lets that bundle
 * travel in an Intent extra as a Parcelable. The Parcel constructor must read the fields in the
 * same order that writeToParcel writes them: the device, then the name, then the time in epoch
 * milliseconds.
 */
package com.zaltelio.findmyheadphones;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A Bluetooth device as the app lists and tracks it: the device, its name and when it was last
 * seen.
 */
public class MyBluetoothDevice implements Parcelable {
    private final BluetoothDevice mDevice;
    private final String mName;
    /**
     * Must not be null when the object is parcelled, because writeToParcel calls getTime on it.
     */
    private final Date mLastSeen;

    public MyBluetoothDevice(BluetoothDevice device, String name, Date lastSeen) {
        mDevice = device;
        mName = name;
        mLastSeen = lastSeen;
    }

    protected MyBluetoothDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mName = in.readString();
        // The time is restored from milliseconds, so the unparcelled object holds a new Date with
        // the same time as the written one.
        mLastSeen = new Date(in.readLong());
    }

    public static final Creator<MyBluetoothDevice> CREATOR = new Creator<MyBluetoothDevice>() {
        @Override
        public MyBluetoothDevice createFromParcel(Parcel in) {
            return new MyBluetoothDevice(in);
        }

        @Override
        public MyBluetoothDevice[] newArray(int size) {
            return new MyBluetoothDevice[size];
        }
    };

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the stored Date itself, so changing it through this getter also changes this object.
     */
    public Date getLastSeen() {
        return mLastSeen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeString(mName);
        dest.writeLong(mLastSeen.getTime());
    }
}
