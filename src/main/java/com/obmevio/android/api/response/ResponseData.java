/*
 * Carries the data part of a server reply, a union of fields that different calls fill: tokens
 * with their expiry values, account flags, guest credentials, nested server and type maps,
 * category and group maps, and a count. Gson fills it from the annotated JSON keys, and the
 * Builder creates instances directly from a subset of the same values. A few setters change the
 * token, uid, type and flags on an existing instance. Parceling writes twelve fields, from
 * platformUid to type, in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.obmevio.android.api.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ResponseData implements Parcelable {

    /**
     * Android calls this creator to rebuild an instance from a Parcel and to allocate typed
     * arrays.
     */
    public static final Parcelable.Creator<ResponseData> CREATOR = new Parcelable.Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(Parcel source) {
            return new ResponseData(source);
        }

        @Override
        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };
    @SerializedName("platform_uid")
    private String platformUid;
    @SerializedName("username")
    private String username;
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("refreshToken")
    private String refreshToken;
    @SerializedName("accessTokenExpired")
    private long accessTokenExpired;
    @SerializedName("refreshTokenExpired")
    private long refreshTokenExpired;
    @SerializedName("exist")
    private boolean exist;
    @SerializedName("played_game")
    private boolean playedGame;
    @SerializedName("first_login")
    private boolean firstLogin;
    @SerializedName("guest_id")
    private String guestId;
    @SerializedName("password")
    private String password;
    @SerializedName("type")
    private String type;
    @SerializedName("unfreeze_time")
    private long unfreezeTime;
    @SerializedName("link")
    private String link;
    /**
     * Gson builds this from the JSON object under servers: each outer key maps to an inner
     * string-to-string map.
     */
    @SerializedName("servers")
    private Map<String, Map<String, String>> servers;
    @SerializedName("server_code")
    private String serverCode;
    /**
     * Two levels of string keys lead to QuestionTypeData values, which Gson builds from the nested
     * JSON objects.
     */
    @SerializedName("types")
    private Map<String, Map<String, QuestionTypeData>> types;
    @SerializedName("categories")
    private Map<String, String> categories;
    @SerializedName("count")
    private int count;
    @SerializedName("groups")
    private Map<String, String> groups;

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessTokenExpired() {
        return accessTokenExpired;
    }

    public Map<String, String> getCategories() {
        return categories;
    }

    public int getCount() {
        return count;
    }

    /**
     * Autoboxes the primitive field, so the returned Boolean is never null.
     */
    public Boolean getExist() {
        return exist;
    }

    public Map<String, String> getGroups() {
        return groups;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getLink() {
        return link;
    }

    public String getPassword() {
        return password;
    }

    public String getPlatformUid() {
        return platformUid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getRefreshTokenExpired() {
        return refreshTokenExpired;
    }

    public String getServerCode() {
        return serverCode;
    }

    public Map<String, Map<String, String>> getServers() {
        return servers;
    }

    public String getType() {
        return type;
    }

    public Map<String, Map<String, QuestionTypeData>> getTypes() {
        return types;
    }

    public long getUnfreezeTime() {
        return unfreezeTime;
    }

    public String getUsername() {
        return username;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public boolean isPlayedGame() {
        return playedGame;
    }

    /**
     * These setters change the instance in place, so every holder of the same object sees the new
     * value.
     */
    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setFirstLogin(final boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setPlatformUid(final String platformUid) {
        this.platformUid = platformUid;
    }

    public void setPlayedGame(final boolean playedGame) {
        this.playedGame = playedGame;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Lists twelve fields; the maps, count, link, server code and unfreeze time are not printed.
     */
    @Override
    public String toString() {
        return "ResponseData{" +
                "platformUid='" + platformUid + '\'' +
                ", username='" + username + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", accessTokenExpired=" + accessTokenExpired +
                ", refreshTokenExpired=" + refreshTokenExpired +
                ", exist=" + exist +
                ", playedGame=" + playedGame +
                ", firstLogin=" + firstLogin +
                ", guestId='" + guestId + '\'' +
                ", password='" + password + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.platformUid);
        dest.writeString(this.username);
        dest.writeString(this.accessToken);
        dest.writeString(this.refreshToken);
        dest.writeLong(this.accessTokenExpired);
        dest.writeLong(this.refreshTokenExpired);
        dest.writeByte(this.exist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.playedGame ? (byte) 1 : (byte) 0);
        dest.writeByte(this.firstLogin ? (byte) 1 : (byte) 0);
        dest.writeString(this.guestId);
        dest.writeString(this.password);
        dest.writeString(this.type);
    }

    /**
     * Copies only the values the builder has; firstLogin, the maps, count, link, serverCode and
     * unfreezeTime keep Java defaults: null, false or 0.
     */
    private ResponseData(final Builder builder) {
        platformUid = builder.platformUid;
        username = builder.username;
        accessToken = builder.accessToken;
        refreshToken = builder.refreshToken;
        accessTokenExpired = builder.accessTokenExpired;
        refreshTokenExpired = builder.refreshTokenExpired;
        exist = builder.exist;
        playedGame = builder.playedGame;
        guestId = builder.guestId;
        password = builder.password;
        type = builder.type;
    }

    /**
     * Must match writeToParcel step for step: four strings, two longs, three bytes, then three
     * strings. A mismatch shifts every value after it.
     */
    protected ResponseData(Parcel in) {
        this.platformUid = in.readString();
        this.username = in.readString();
        this.accessToken = in.readString();
        this.refreshToken = in.readString();
        this.accessTokenExpired = in.readLong();
        this.refreshTokenExpired = in.readLong();
        this.exist = in.readByte() != 0;
        this.playedGame = in.readByte() != 0;
        this.firstLogin = in.readByte() != 0;
        this.guestId = in.readString();
        this.password = in.readString();
        this.type = in.readString();
    }

    /**
     * Fluent builder in which each setter stores one value and returns this, so calls chain, for
     * example new Builder().setAccessToken(t).setExist(true).build(). Values that are never set
     * stay at their defaults.
     */
    @VisibleForTesting
    public static final class Builder {
        private String platformUid;
        private String username;
        private String accessToken;
        private String refreshToken;
        private long accessTokenExpired;
        private long refreshTokenExpired;
        private boolean exist;
        private boolean playedGame;
        private String guestId;
        private String password;
        private String type;

        public Builder() {
        }

        /**
         * Each call makes a new ResponseData from the builder's current values, so one builder can
         * produce several instances.
         */
        public ResponseData build() {
            return new ResponseData(this);
        }

        public Builder setAccessToken(final String val) {
            accessToken = val;
            return this;
        }

        public Builder setAccessTokenExpired(final long val) {
            accessTokenExpired = val;
            return this;
        }

        public Builder setExist(final boolean val) {
            exist = val;
            return this;
        }

        public Builder setGuestId(final String val) {
            guestId = val;
            return this;
        }

        public Builder setPassword(final String val) {
            password = val;
            return this;
        }

        public Builder setPlatformUid(final String val) {
            platformUid = val;
            return this;
        }

        public Builder setPlayedGame(final boolean val) {
            playedGame = val;
            return this;
        }

        public Builder setRefreshToken(final String val) {
            refreshToken = val;
            return this;
        }

        public Builder setRefreshTokenExpired(final long val) {
            refreshTokenExpired = val;
            return this;
        }

        public Builder setType(final String val) {
            type = val;
            return this;
        }

        public Builder setUsername(final String val) {
            username = val;
            return this;
        }
    }
}
