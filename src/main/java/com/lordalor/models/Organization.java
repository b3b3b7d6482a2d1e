/*
 * Holds a team's id and name, filled from JSON by Jackson, which skips any fields it doesn't know,
 * and passed between Android components as a Parcel.
 */
package com.lordalor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A team (organisation) the user belongs to. Its name is the "team" sent with every request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Organization implements Parcelable
{
    @JsonProperty("id")
    public long id;

    @JsonProperty("name")
    public String name;

    public Organization()
    {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, id then name, so changing one
     * order means changing the other.
     */
    protected Organization(Parcel in)
    {
        id = in.readLong();
        name = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(name);
    }

    /**
     * The framework uses this to rebuild Organizations, and arrays of them, from a Parcel.
     */
    public static final Creator<Organization> CREATOR = new Creator<Organization>()
    {
        @Override
        public Organization createFromParcel(Parcel in)
        {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size)
        {
            return new Organization[size];
        }
    };
}
