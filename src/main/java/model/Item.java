/*
 * Wraps one licence name so it can travel in a Bundle: writeToParcel writes the name as a single
 * string, and CREATOR rebuilds the item from it.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One licence of an open-source project the app uses (see LicenseProject); travels in a Bundle.
 */
public final class Item implements Parcelable {
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            // Reads exactly what writeToParcel writes, so any field added to one must be added to
            // the other in the same order.
            return new Item(in.readString());
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    private final String name;

    public Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
