/* Stand-in for the maker's framework library (wcff): a picked picture's original and scaled paths. */
package com.sina.weibo.wcff.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PicInfo implements Parcelable {
    public boolean original;
    public String originalPath;
    public String scalePath;

    public PicInfo() {
    }

    protected PicInfo(Parcel in) {
        original = in.readInt() != 0;
        originalPath = in.readString();
        scalePath = in.readString();
    }

    public String getOutPutPicPath() {
        return !TextUtils.isEmpty(scalePath) ? scalePath : originalPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(original ? 1 : 0);
        dest.writeString(originalPath);
        dest.writeString(scalePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PicInfo> CREATOR = new Creator<PicInfo>() {
        @Override
        public PicInfo createFromParcel(Parcel in) {
            return new PicInfo(in);
        }

        @Override
        public PicInfo[] newArray(int size) {
            return new PicInfo[size];
        }
    };
}
