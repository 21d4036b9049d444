/*
 * Wraps a point in time as epoch milliseconds. It falls back to the current clock time when given
 * no value, a null Date or Calendar, or a non-positive long. It is written to and read from a
 * Parcel as a single long, and CREATOR hands unparcelling to DatetimeCreator.
 */
package com.lorredex.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class Datetime implements Parcelable {
    private long timeMillis;

    public Datetime(){
        timeMillis= now();
    }
    public Datetime(long time){
        // Zero and negative values both count as unset. For example, new Datetime(0) holds the
        // current time, so times at or before the epoch cannot be stored.
        if(time<=0)
            timeMillis= now();
        else
            timeMillis= time;
    }

    public Datetime(Date time){
        if(time==null)
            timeMillis= now();
        else
            timeMillis= time.getTime();
    }

    public Datetime(Calendar time){
        if(time==null)
            timeMillis= now();
        else
            timeMillis= time.getTimeInMillis();
    }

    public static long now(){
        return System.currentTimeMillis();
    }

    public Date getDate(){
        return new Date(timeMillis);
    }
    public long getTime(){
        return timeMillis;
    }

    /**
     * Reads the one long that writeToParcel writes, so the two must keep the same field order and
     * type.
     */
    protected Datetime(Parcel in) {
        timeMillis = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(timeMillis);
    }

    public static final Parcelable.Creator<Datetime> CREATOR = new DatetimeCreator();
}
