package com.lorredex.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Datetime from the parcel that Datetime.writeToParcel filled.
 */
public class DatetimeCreator implements Parcelable.Creator<Datetime> {
    @Override
    public Datetime createFromParcel(Parcel in) {
        // The Datetime(Parcel) constructor must read fields in the order writeToParcel wrote them.
        return new Datetime(in);
    }

    @Override
    public Datetime[] newArray(int size) {
        return new Datetime[size];
    }
}
