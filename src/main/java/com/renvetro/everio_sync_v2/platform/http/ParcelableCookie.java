/*
 * Holds a copy of a cookie's fields, taken from an Apache HttpClient Cookie, from a name, value,
 * domain and path, or from an Android Parcel, and serves them back through the Cookie interface.
 * writeToParcel and the Parcel constructor use one fixed field order, and the Android runtime
 * rebuilds instances through CREATOR. The expiry date alone decides isExpired and isPersistent. No
 * ports are kept.
 */
package com.renvetro.everio_sync_v2.platform.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * クッキー情報クラス。
 */
public class ParcelableCookie implements Cookie, Parcelable {
    /** クッキーコメント。 */
    private String comment = null;
    /** クッキーコメントURL。 */
    private String commentURL = null;
    /** クッキードメイン。 */
    private String domain = null;
    /** クッキー有効期限。 */
    private Date expiryDate = null;
    /** クッキー名称。 */
    private String name = null;
    /** クッキーパス。 */
    private String path = null;
    /** クッキー値。 */
    private String value = null;
    /** Cookieバージョン。 */
    private int version = 0;
    /** 安全な接続のみ。 */
    private boolean secure = false;

    /**
     * CookieCreator。
     */
    public static final Parcelable.Creator<ParcelableCookie> CREATOR = new Creator<ParcelableCookie>() {
        // Called when unparcelling, and delegates to the Parcel constructor, which reads the
        // fields in write order.
        public ParcelableCookie createFromParcel(Parcel in) {
            return new ParcelableCookie(in);
        }

        // Returns an array of null slots, as Parcelable.Creator requires for typed arrays.
        public ParcelableCookie[] newArray(int size) {
            return new ParcelableCookie[size];
        }
    };

    /**
     * コンストラクタ。
     */
    public ParcelableCookie() {
    	comment = null;
    	commentURL = null;
    	domain = null;
    	expiryDate = null;
    	name = null;
    	path = null;
    	value = null;
    	version = 0;
    }

    /**
     * コンストラクタ。
     * 
     * @param aName クッキー名称
     * @param aValue クッキー値
     * @param aDomain クッキードメイン
     * @param aPath クッキーパス
     */
    public ParcelableCookie(String aName, String aValue, String aDomain, String aPath) {
        // The secure flag keeps its false initial value in this constructor.
        this.comment = null;
        this.commentURL = null;
        // new String(null) throws NullPointerException, so all four arguments must be non-null.
        this.domain = new String(aDomain);
        this.expiryDate = null;
        this.name = new String(aName);
        this.path = new String(aPath);
        this.value = new String(aValue);
        this.version = 0;
    }

    /**
     * コンストラクタ。
     * 
     * @param src クッキー情報
     */
    public ParcelableCookie(Cookie src) {
        // A null source gives an empty cookie: every field is null, the version is 0 and secure is
        // false.
        if (src != null) {
            this.comment = src.getComment();
            this.commentURL = src.getCommentURL();
            this.domain = src.getDomain();
            this.expiryDate = src.getExpiryDate();
            this.name = src.getName();
            this.path = src.getPath();
            this.value = src.getValue();
            this.version = src.getVersion();
            this.secure = src.isSecure();
        } else {
        	comment = null;
        	commentURL = null;
        	domain = null;
        	expiryDate = null;
        	name = null;
        	path = null;
        	value = null;
        	version = 0;
        }
    }

    /**
     * コンストラクタ。
     * 
     * @param in クッキー情報
     */
    public ParcelableCookie(Parcel in) {
        // Fields are read in the same order writeToParcel writes them: comment, commentURL,
        // domain, expiryDate, name, path, value, version, secure.
        if (in != null) {
            this.comment = in.readString();
            this.commentURL = in.readString();
            this.domain = in.readString();
            // The expiry date comes back through Java serialization and is null when the written
            // cookie had none.
            this.expiryDate = (Date)in.readSerializable();
            this.name = in.readString();
            this.path = in.readString();
            this.value = in.readString();
            this.version = in.readInt();
            // secure is carried as an int: 1 for true and 0 for false.
            this.secure = (in.readInt() != 0);
        } else {
            comment = null;
            commentURL = null;
            domain = null;
            expiryDate = null;
            name = null;
            path = null;
            value = null;
            version = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel out, int flag) {
        // Slot order must match the Parcel constructor exactly; a field added here has to be read
        // there at the same position, or every later field shifts.
        out.writeString(comment);
        out.writeString(commentURL);
        out.writeString(domain);
        out.writeSerializable(expiryDate);
        out.writeString(name);
        out.writeString(path);
        out.writeString(value);
        out.writeInt(version);
        out.writeInt(secure ? 1 : 0);
    }

    /**
     * {@inheritDoc}
     */
    public String getComment() {
        return this.comment;
    }

    /**
     * {@inheritDoc}
     */
    public String getCommentURL() {
        return this.commentURL;
    }

    /**
     * {@inheritDoc}
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * {@inheritDoc}
     */
    public Date getExpiryDate() {
        return this.expiryDate;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return this.name;
    }

    /**
     * {@inheritDoc}
     */
    public String getPath() {
        return this.path;
    }

    /**
     * {@inheritDoc}
     */
    public int[] getPorts() {
        // No port list is stored, so this always returns null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue() {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExpired(Date date) {
        boolean ret = false;
        if ((date != null) && (expiryDate != null)) {
            // A cookie counts as expired at or after its expiry instant. With expiry at 1000 ms, a
            // date of 1000 or 2000 ms gives true and 999 gives false. A null date or a missing
            // expiry gives false.
            if (expiryDate.getTime() <= date.getTime()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPersistent() {
        boolean ret = false;
        // A cookie with an expiry date counts as persistent; one without counts as a session
        // cookie.
        if (expiryDate != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSecure() {
        // The source cookie's secure flag, copied and parcelled with the other fields.
        return secure;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Prints the class name and then the bracketed field values, including the cookie value.
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName());
        sb.append("[").append("comment:").append(this.comment)
        .append(",commentURL:").append(this.commentURL)
        .append(",domain:").append(this.domain)
        .append(",expiryDate:").append(this.expiryDate)
        .append(",name:").append(this.name)
        .append(",path:").append(this.path)
        .append(",value:").append(this.value)
        .append(",version:").append(this.version)
        .append("]");
        return sb.toString();
    }

}
