/*
 * Bundles the user name, password, destination URL and cookie store for one HTTP connection, so
 * the bundle can be deep-copied or passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, or fields will be read
 * into the wrong slots.
 */
package com.renvetro.everio_sync_v2.platform.http;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectInfo implements Parcelable {

	/**
	 * User name.
	 */
	public String user = null;
	
	/**
	 * User password.
	 */
	public String pass = null;
	
	/**
	 * Connection destination URL.
	 */
	public String url = null;
	
	/**
	 * Response cookie.
	 */
	public ParcelableCookieStore cookieStore = null;
	
	public ConnectInfo(){
	}
	
	/**
	 * Copies each field, making new String and ParcelableCookieStore instances for non-null values
	 * and keeping nulls as null. obj must not be null, because its fields are read without a
	 * check.
	 */
	public ConnectInfo(ConnectInfo obj) {
		if(obj.user != null){
			user = new String(obj.user);
		}else{
			user = null;
		}
		if(obj.pass != null){
			pass = new String(obj.pass);
		}else{
			pass = null;
		}
		if(obj.url != null){
			url = new String(obj.url);
		}else{
			url = null;
		}
		if(obj.cookieStore != null){
			cookieStore = new ParcelableCookieStore(obj.cookieStore);
		}else{
			cookieStore = null;
		}
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them: user, pass, url, then the cookie store
	 * using its own class loader. A null parcel leaves every field null.
	 */
	public ConnectInfo(Parcel inParcel){
		if (inParcel != null){
			user = inParcel.readString();
			pass = inParcel.readString();
			url = inParcel.readString();
			cookieStore = inParcel.readParcelable(ParcelableCookieStore.class.getClassLoader());
		}else{
			user = null;
			pass = null;
			url = null;
			cookieStore = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(user);
		out.writeString(pass);
		out.writeString(url);
		out.writeParcelable(cookieStore, 0);
	}
	
	/**
	 * Unmarshalling always goes through the Parcel constructor, so any new field must be added
	 * there and in writeToParcel.
	 */
	public static final Parcelable.Creator<ConnectInfo> CREATOR = new Parcelable.Creator<ConnectInfo>() {
		@Override
		public ConnectInfo createFromParcel(Parcel in) {
			return new ConnectInfo(in);
		}

		@Override
		public ConnectInfo[] newArray(int size) {
			return new ConnectInfo[size];
		}
	};

	@Override
	public String toString(){
		return new StringBuilder(this.getClass().getName()).append("[")
			.append("user=").append(user).append(",")
			.append("pass=").append(pass).append(",")
			.append("url=").append(url).append(",")
			.append("cookieStore=").append(cookieStore)
			.append("]").toString();
	}
}
