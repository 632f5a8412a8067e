/*
 * Holds one feed entry's fields and lets it travel between Android components as a Parcelable, and
 * also marks it Serializable. Equality and the hash code depend only on the trimmed link, so two
 * entries with the same link but different titles are equal. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them; the Date field pubDated appears in
 * neither and stays null after either construction path.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class RssFeedModel implements Serializable, Parcelable {

    public String title;
    public String link;
    public String description;
    public String descHTML;
    public String thumbnail;
    public String pubDate;
    public int read;
    public String category;
    public Date pubDated;

    /**
     * Stores the values as given; pubDated is left null.
     */
    public RssFeedModel(String ftitle, String furllink, String fdescription, String fdescHTML, String furlthumbnail, String fpubDate, int fread, String fcategory) {
        this.title = ftitle;
        this.link = furllink;
        this.description = fdescription;
        this.descHTML = fdescHTML;
        this.thumbnail = furlthumbnail;
        this.pubDate = fpubDate;
        this.read = fread;
        this.category = fcategory;
    }

    @Override
    public boolean equals(Object arg0) {
        // Compares the other entry's trimmed link with this entry's link as stored; no other field
        // takes part.
        if (!(arg0 instanceof RssFeedModel))
            return false;
        RssFeedModel a = (RssFeedModel) arg0;
        return (a.getLink().trim().equals(this.getLink()));
    }

    @Override
    public int hashCode() {
        // A null link hashes to 0; otherwise the trimmed link's hash, matching the link-only
        // equality.
        return link == null ? 0 : link.trim().hashCode();
    }

    public String getLink() {
        return link;
    }

    /**
     * Android uses this to rebuild entries, and arrays of entries, from a Parcel.
     */
    public static final Parcelable.Creator<RssFeedModel> CREATOR = new Parcelable.Creator<RssFeedModel>() {
        @Override
        public RssFeedModel createFromParcel(Parcel source) {
            return new RssFeedModel(source);
        }

        @Override
        public RssFeedModel[] newArray(int size) {
            return new RssFeedModel[size];
        }
    };

    // ==========================
    // === Parcelable methods ===
    // ==========================
    private RssFeedModel(Parcel in) {
        // Must read in the same order writeToParcel writes: six strings, then the read int, then
        // the category.
        this.title = in.readString();
        this.link = in.readString();
        this.description = in.readString();
        this.descHTML = in.readString();
        this.thumbnail = in.readString();
        this.pubDate = in.readString();
        this.read = in.readInt();
        this.category = in.readString();
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.link);
        dest.writeString(this.description);
        dest.writeString(this.descHTML);
        dest.writeString(this.thumbnail);
        dest.writeString(this.pubDate);
        dest.writeInt(this.read);
        dest.writeString(this.category);
    }
}
