/*
 * Carries one person's caption and photo URL as a Parcelable, so a list of them can travel in
 * PeopleActivity's launching Intent.
 */
package com.belrarex.zula.activities.utility_activities;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonDescriptor implements Parcelable
{

    public String caption, photoUrl;

    /**
     * The fields are read in the same order writeToParcel writes them; changing one order without
     * the other swaps caption and photoUrl.
     */
    public PersonDescriptor(Parcel in)
    {
        caption = in.readString();
        photoUrl = in.readString();
    }

    public PersonDescriptor( String _caption , String _photoUrl)
    {
        caption  =_caption;
        photoUrl = _photoUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString( caption  ) ;
        dest.writeString( photoUrl ) ;
    }

    /**
     * Android calls this when it rebuilds PersonDescriptor objects from a Parcel, for example when
     * the list is read back from the Intent.
     */
    public static final Parcelable.Creator<PersonDescriptor> CREATOR = new Parcelable.Creator<PersonDescriptor>()
    {
        @Override
        public PersonDescriptor createFromParcel(Parcel in) {
            return new PersonDescriptor(in);
        }

        @Override
        public PersonDescriptor[] newArray(int size) {
            return new PersonDescriptor[size];
        }
    };

}
