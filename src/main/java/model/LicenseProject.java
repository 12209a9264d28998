package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An open-source project the app is built with and its licences (items), as LicenseActivity lists
 * them and ProjectInfoFragment shows one; travels in a Bundle under "project".
 */
public final class LicenseProject implements Parcelable {
    public static final Creator<LicenseProject> CREATOR = new Creator<LicenseProject>() {
        @Override
        public LicenseProject createFromParcel(Parcel in) {
            String name = in.readString();
            List<Item> items = new ArrayList<>();
            in.readTypedList(items, Item.CREATOR);
            return new LicenseProject(name, items);
        }

        @Override
        public LicenseProject[] newArray(int size) {
            return new LicenseProject[size];
        }
    };

    private final String name;
    private final List<Item> items;

    public LicenseProject(String name, List<Item> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(items);
    }
}
