/*
 * Keeps cookies as ParcelableCookie copies in a list and implements the Apache CookieStore
 * interface over that list, so an HttpClient can read and write it. The whole list can be written
 * to an Android Parcel and rebuilt from it. Cookies are matched by CookieIdentityComparator, which
 * compares name, domain and path, so adding a cookie replaces a stored one with the same identity.
 */
package com.renvetro.everio_sync_v2.platform.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;

/**
 * クッキーリストクラス。
 */
public class ParcelableCookieStore implements CookieStore, Parcelable {
    /** クッキーリスト。 */
    private ArrayList<ParcelableCookie> cookies = new ArrayList<ParcelableCookie>();
    /** クッキー同一判定クラス。 */
    private Comparator<Cookie> cookieComparator = new CookieIdentityComparator();

    /**
     * CookieStoreCreator。
     */
    public static final Parcelable.Creator<ParcelableCookieStore> CREATOR = new Creator<ParcelableCookieStore>() {
        public ParcelableCookieStore createFromParcel(Parcel in) {
            return new ParcelableCookieStore(in);
        }

        public ParcelableCookieStore[] newArray(int size) {
            return new ParcelableCookieStore[size];
        }
    };

    /**
     * コンストラクタ。
     */
    public ParcelableCookieStore() {
    }

    /**
     * コンストラクタ。
     * 
     * @param in クッキーリスト
     */
    public ParcelableCookieStore(Parcel in) {
        // Reads the list written by writeToParcel, and each element is rebuilt through
        // ParcelableCookie.CREATOR.
        this.cookies = in.createTypedArrayList(ParcelableCookie.CREATOR);
    }

    /**
     * コンストラクタ。
     * 
     * @param cookieStore クッキーリスト
     */
    public ParcelableCookieStore(CookieStore cookieStore) {
        // A null store, or one whose cookie list is null, leaves this store empty.
        List<Cookie> src = null;
        if (cookieStore != null) {
            src = cookieStore.getCookies();
        }
        if (src != null) {
            for (Cookie cookie : src) {
                cookies.add(new ParcelableCookie(cookie));
            }
        }
    }

    public int size() {
    	return cookies.size();
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel out, int flag) {
        out.writeTypedList(cookies);
    }

    /**
     * {@inheritDoc}
     */
    public void addCookie(Cookie cookie) {
        if (cookie != null) {
            ParcelableCookie pcookie = new ParcelableCookie(cookie);
            Iterator<ParcelableCookie> ite = cookies.iterator();
            while (ite.hasNext()) {
                Cookie c = ite.next();
                // The loop stops after the first match, since each add leaves at most one cookie
                // per identity.
                if (cookieComparator.compare(pcookie, c) == 0) {
                    ite.remove();
                    break;
                }
            }
            // An already-expired cookie still removes its stored match but is not added. A
            // Set-Cookie with a past expiry therefore deletes the stored cookie.
            if (cookie.isExpired(new Date()) != true) {
                cookies.add(pcookie);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        cookies.clear();
    }

    /**
     * {@inheritDoc}
     */
    public boolean clearExpired(Date date) {
        // A null date removes nothing and returns false; otherwise the result is true when at
        // least one cookie was removed.
        boolean ret = false;
        if (date != null) {
            Iterator<ParcelableCookie> ite = cookies.iterator();
            while (ite.hasNext()) {
                Cookie c = ite.next();
                if (c.isExpired(date) == true) {
                    ite.remove();
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public List<Cookie> getCookies() {
        // The list is new, so adding to or removing from it leaves the store unchanged, but the
        // cookie objects in it are the stored ones.
        return new ArrayList<Cookie>(cookies);
    }

    public String toString() {
        return cookies.toString();
    }
}
