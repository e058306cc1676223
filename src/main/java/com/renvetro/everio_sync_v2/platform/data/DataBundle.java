/*
 * Stores values in one HashMap keyed by string. A put overwrites any earlier value under that key
 * whatever its type, and each getter checks the stored type and falls back to a default.
 * Parcelling writes the entry count, then the key/value pairs in map iteration order. The private
 * Parcel constructor reads exactly that sequence back, so the two must change together.
 */
package com.renvetro.everio_sync_v2.platform.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed key-value bag built by the reply parsers and read by screens and services. It crosses the
 * service binder, so it is Parcelable. A missing key (or a value of another type) reads as null,
 * 0 or false.
 */
public class DataBundle implements Parcelable {

	/** Values by key: String, Integer, Boolean, String[] or int[]. */
	private final HashMap<String, Object> map;

	public DataBundle(){
		map = new HashMap<String, Object>();
	}

	/**
	 * Copy constructor. The values are shared, so arrays are not copied. A null source gives an
	 * empty bundle.
	 */
	public DataBundle(DataBundle in_src){
		map = new HashMap<String, Object>();
		if(in_src != null){
			// Only the map is new, so a later put on either bundle does not show in the other.
			map.putAll(in_src.map);
		}
	}

	/**
	 * Reads the entries in the order writeToParcel wrote them.
	 */
	private DataBundle(Parcel in_parcel){
		map = new HashMap<String, Object>();
		int size = in_parcel.readInt();
		for(int i = 0; i < size; i++){
			String key = in_parcel.readString();
			// Values are only the platform types String, Integer, Boolean, String[] and int[],
			// which readValue can rebuild with this loader.
			map.put(key, in_parcel.readValue(DataBundle.class.getClassLoader()));
		}
	}

	public void putString(String in_key, String in_value){
		// A null value is stored as is and reads the same as a missing key.
		map.put(in_key, in_value);
	}

	public void putInt(String in_key, int in_value){
		map.put(in_key, Integer.valueOf(in_value));
	}

	public void putBool(String in_key, boolean in_value){
		map.put(in_key, Boolean.valueOf(in_value));
	}

	public void putStringArray(String in_key, String[] in_value){
		map.put(in_key, in_value);
	}

	public void putIntArray(String in_key, int[] in_value){
		map.put(in_key, in_value);
	}

	public String getString(String in_key){
		Object value = map.get(in_key);
		return (value instanceof String) ? (String)value : null;
	}

	public int getInt(String in_key){
		Object value = map.get(in_key);
		// Only an Integer counts, so a key that holds a Boolean reads as 0 here.
		return (value instanceof Integer) ? ((Integer)value).intValue() : 0;
	}

	public boolean getBool(String in_key){
		Object value = map.get(in_key);
		return (value instanceof Boolean) ? ((Boolean)value).booleanValue() : false;
	}

	public String[] getStringArray(String in_key){
		Object value = map.get(in_key);
		return (value instanceof String[]) ? (String[])value : null;
	}

	public int[] getIntArray(String in_key){
		Object value = map.get(in_key);
		return (value instanceof int[]) ? (int[])value : null;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	/**
	 * Writes the entry count, then each key and its value (Parcel.writeValue keeps the type).
	 */
	@Override
	public void writeToParcel(Parcel out_parcel, int in_flags){
		out_parcel.writeInt(map.size());
		for(Map.Entry<String, Object> entry : map.entrySet()){
			out_parcel.writeString(entry.getKey());
			// writeValue writes a type tag before each value, and that tag is what lets readValue
			// restore int[] and String[] correctly.
			out_parcel.writeValue(entry.getValue());
		}
	}

	public static final Parcelable.Creator<DataBundle> CREATOR = new Parcelable.Creator<DataBundle>(){
		@Override
		public DataBundle createFromParcel(Parcel in_parcel){
			return new DataBundle(in_parcel);
		}

		@Override
		public DataBundle[] newArray(int in_size){
			return new DataBundle[in_size];
		}
	};
}
