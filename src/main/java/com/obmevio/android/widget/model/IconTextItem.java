/*
 * Parcelable holder for a drawable resource, a string resource and an integer action code, so an
 * entry can be passed between Android components. The fields are set once and only read
 * afterwards.
 */
package com.obmevio.android.widget.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class IconTextItem implements Parcelable {
    @DrawableRes
    private int iconRes;
    @StringRes
    private int titleRes;
    private int action;

    public IconTextItem(@DrawableRes int iconRes, @StringRes int titleRes, int action) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and the Parcel constructor must keep the same order (icon, title, action),
        // since a parcel has no field names; changing one without the other mixes up the values.
        dest.writeInt(this.iconRes);
        dest.writeInt(this.titleRes);
        dest.writeInt(this.action);
    }

    protected IconTextItem(Parcel in) {
        this.iconRes = in.readInt();
        this.titleRes = in.readInt();
        this.action = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild items from a parcel; newArray lets it build
     * arrays of them.
     */
    public static final Parcelable.Creator<IconTextItem> CREATOR = new Parcelable.Creator<IconTextItem>() {
        @Override
        public IconTextItem createFromParcel(Parcel source) {
            return new IconTextItem(source);
        }

        @Override
        public IconTextItem[] newArray(int size) {
            return new IconTextItem[size];
        }
    };
}
