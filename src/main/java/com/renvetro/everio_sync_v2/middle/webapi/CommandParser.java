/*
 * Turns one JSON reply text from the camera's web API into an object that reports what was asked
 * and how it went, then pulls typed values out of that reply. The constructor reads the top-level
 * Requested, Result and Data members once into fields. Every later query works only from those
 * fields, so an instance holds a single reply and is never reparsed. The isX checks compare
 * Requested or Result with fixed strings. Most getters first check the matching request kind, and
 * usually Success, before copying selected Data members into a DataBundle, an array or a plain
 * value. When the reply does not match, they answer null, 0 or false.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommandParser implements WebApi {

	private static final boolean D = false;
    /**
     * Fixed name that getCameraFeature stores under CamName; no name is read from the reply for
     * that key.
     */
    private static final String ANONYMOUSE = "Anonymouse";
	private static final Pattern PTN_VIDEO = Pattern.compile("video/*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PTN_IMAGE = Pattern.compile("image/*", Pattern.CASE_INSENSITIVE);

    /**
     * Result string of the reply. It is null when the member is absent or when Requested was not a
     * string, and "DisableError" when Result is present but not a string.
     */
    protected String result;
    /**
     * Set only when Result is exactly "Success" and Data is a JSON object; null in every other
     * case.
     */
    protected JSONObject data;
    /**
     * Requested string of the reply. It is null when the member is absent and "Unknown" when it is
     * present but not a string.
     */
    protected String requested;

    @SuppressWarnings("unused")
	private static final String TAG = "EVERIO CommandParser";

    /**
     * Throws IllegalArgumentException when str is null, is not valid JSON, does not begin with an
     * object, or raises any JSONException while being read. A reply that parses but lacks every
     * expected member still yields an instance whose fields are all null.
     */
    public CommandParser(String str) throws IllegalArgumentException {

    	result = null;
        data = null;

        JSONObject rootObj = null;

        if ( str != null ) {
            try {
                // nextValue reads only the first JSON value, so for input such as "[1,2]" or "42"
                // rootObj stays null and the constructor throws.
                Object jsonObj = new JSONTokener(str).nextValue();
                if ( jsonObj instanceof JSONObject ) {
                    rootObj = (JSONObject)jsonObj;
                }
                if (rootObj != null) {
                    Object resTemp = null;
                    if ( rootObj.has("Requested") ) {
                        resTemp = rootObj.get("Requested");
                        if ( resTemp instanceof String ) {
                            requested = new String((String)resTemp);
                        } else {
                            requested = new String("Unknown");
                        }
                    }
                    // When Requested is absent, requested is still null here and this test passes,
                    // so Result and Data are still read. Only a non-string Requested skips them.
                    if ( !"Unknown".equals(requested) ) {
                        if ( rootObj.has("Result") ) {
                            resTemp = rootObj.get("Result");
                            if ( resTemp instanceof String ) {
                                result = new String((String)resTemp);
                            } else {
                                result = new String("DisableError");
                            }
                        }
                        // Data is read only after a Success result, so error replies never expose
                        // their Data to the getters.
                        if ( "Success".equals(result) ) {
                            if ( rootObj.has("Data") ) {
                                resTemp = rootObj.get("Data");
                                if ( resTemp instanceof JSONObject ) {
                                    data = (JSONObject)resTemp;
                                } else {
                                	data = null;
                                }
                            }
                        }
                    }
                }
	        } catch (JSONException e) {
	        	// Clearing rootObj routes every parse failure to the single throw below, even one
	        	// raised after the object was recognised.
	        	rootObj = null;
	        }
        }

        if ( rootObj == null) {
        	throw new IllegalArgumentException();
        }
    }

    /**
     * Each isX check is false while its field is null, so a reply without Requested or Result
     * answers false to all of them.
     */
    public boolean isSearchResponse() {
        boolean ret = false;
        if (requested != null) {
            ret = "Search_Everio2012Regular".equals(requested);
        }
        return ret;
    }

    public boolean isGetCamFeature() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetCamFeature".equals(requested);
        }
        return ret;
    }

    public boolean isGetCamStatus() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetCamStatus".equals(requested);
        }
        return ret;
    }

    public boolean isSetCamCtrl() {
        boolean ret = false;
        if (requested != null) {
            ret = "SetCamCtrl".equals(requested);
        }
        return ret;
    }

    public boolean isSetCamCtrlLocation() {
        boolean ret = false;
        if (requested != null) {
            ret = "SetCamCtrlLocation".equals(requested);
        }
        return ret;
    }

    public boolean isSetLocation() {
        boolean ret = false;
        if (requested != null) {
            ret = "SetLocation".equals(requested);
        }
        return ret;
    }

    public boolean isMonitorStart() {
        boolean ret = false;
        if (requested != null) {
            ret = "MonitorStart".equals(requested);
        }
        return ret;
    }

    public boolean isMonitorStop() {
        boolean ret = false;
        if (requested != null) {
            ret = "MonitorStop".equals(requested);
        }
        return ret;
    }

    public boolean isStartAvTransfer() {
        boolean ret = false;
        if (requested != null) {
            ret = "StartAvTransfer".equals(requested);
        }
        return ret;
    }

    public boolean isGetAvTransferStatus() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetAvTransferStatus".equals(requested);
        }
        return ret;
    }

    public boolean isCancelAvTransfer() {
        boolean ret = false;
        if (requested != null) {
            ret = "CancelAvTransfer".equals(requested);
        }
        return ret;
    }

    public boolean isGetMediaTotal() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetMediaTotal".equals(requested);
        }
        return ret;
    }

    public boolean isGetMediaInfo() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetMediaInfo".equals(requested);
        }
        return ret;
    }

    public boolean isGetDigestInfo() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetDigestInfo".equals(requested);
        }
        return ret;
    }

    public boolean isSetCamAutoCtrl() {
        boolean ret = false;
        if (requested != null) {
            ret = "SetCamAutoCtrl".equals(requested);
        }
        return ret;
    }

    public boolean isGetPTPosition() {
        boolean ret = false;
        if (requested != null) {
            ret = "GetPTPosition".equals(requested);
        }
        return ret;
    }

    public boolean isSetPTAction() {
        boolean ret = false;
        if (requested != null) {
            ret = "SetPTAction".equals(requested);
        }
        return ret;
    }

    public boolean isSetPTTracking() {
        boolean ret = false;
        if (requested != null) {
            ret = "SetPTTracking".equals(requested);
        }
        return ret;
    }

    /**
     * Success is the only result that also makes data available. The checks below cover three
     * other named results, and "DisableError" matches none of them.
     */
    public boolean isSuccess() {
        boolean ret = false;
        if(result != null) {
            ret = "Success".equals(result);
        }
        return ret;
    }

    public boolean isImpossible() {
        boolean ret = false;
        if ( result != null ) {
        	ret = "ImpossibleError".equals(result);
        }
        return ret;
    }

    public boolean isErrorSize() {
        boolean ret = false;
        if ( result != null ) {
        	ret = "SizeError".equals(result);
        }
        return ret;
    }

    public boolean isErrorSession() {
        boolean ret = false;
        if ( result != null ) {
        	ret = "SessionError".equals(result);
        }
        return ret;
    }

    /**
     * Copies Host, Port, Scheme and WiFiDirect from a successful search reply. Absent members are
     * skipped, but a present member of the wrong type raises JSONException, and the whole bundle
     * becomes null rather than partly filled.
     */
    public DataBundle getSearchData() {
        DataBundle ret = null;
        if ((isSearchResponse() == true) && (isSuccess() == true) && (data != null)) {
            ret = new DataBundle();
        }
        if (ret != null) {
            try {
                if (data.has("Host")) {
                    ret.putString("Host", data.getString("Host"));
                }
                if(data.has("Port")) {
                    ret.putInt("Port", data.getInt("Port"));
                }
                if(data.has("Scheme")) {
                    ret.putString("Scheme", data.getString("Scheme"));
                }
                if(data.has("WiFiDirect")) {
                    ret.putBool("WiFiDirect", data.getBoolean("WiFiDirect"));
                }
            } catch(JSONException e) {
            	ret = null;
            }
		}
		return ret;
    }

    /**
     * Unlike the other bundle getters, this one needs only a GetCamStatus reply, not Success.
     * Result is always copied so the caller can see an error. Because data is null for any
     * non-Success reply, the bundle then holds Result alone. A member of the wrong type drops the
     * whole bundle to null.
     */
    public DataBundle getCameraStatus() {
        DataBundle ret = null;
        if (isGetCamStatus() == true) {
            ret = new DataBundle();
            ret.putString("Result", result);
            if ( data != null ) {
                try {
                    if (data.has("CamMode")) {
                        ret.putString("CamMode", data.getString("CamMode"));
                    }
                    if (data.has("CamMotion")) {
                        ret.putString("CamMotion", data.getString("CamMotion"));
                    }
                    if (data.has("CamIndexVideoFormat")) {
                        ret.putString("CamIndexVideoFormat", data.getString("CamIndexVideoFormat"));
                    }
                    if (data.has("AcExist")) {
                        ret.putBool("AcExist", data.getBoolean("AcExist"));
                    }
                    if (data.has("BatteryLevel")) {
                        ret.putInt("BatteryLevel", data.getInt("BatteryLevel"));
                    }
                    if (data.has("ZoomLevel")) {
                        ret.putInt("ZoomLevel", data.getInt("ZoomLevel"));
                    }
                    if (data.has("HiDefinition")) {
                        ret.putBool("HiDefinition", data.getBoolean("HiDefinition"));
                    }

                    if (data.has("PanExist")) {
                        ret.putBool("PanExist", data.getBoolean("PanExist"));
                    }
                    if (data.has("TiltExist")) {
                        ret.putBool("TiltExist", data.getBoolean("TiltExist"));
                    }
                    if (data.has("Light")) {
                        ret.putString("Light", data.getString("Light"));
                    }
                    if (data.has("IsSleepImageSensor")) {
                        ret.putBool("IsSleepImageSensor", data.getBoolean("IsSleepImageSensor"));
                    }
                    if (data.has("IsMannerMode")) {
                        ret.putBool("IsMannerMode", data.getBoolean("IsMannerMode"));
                    }
                    if (data.has("InTracking")) {
                        ret.putString("InTracking", data.getString("InTracking"));
                    }
                } catch(JSONException e) {
                	ret = null;
                }
			}
		}
		return ret;
    }

	/**
	 * Builds the feature bundle for a successful GetCamFeature reply, with CamName always set to
	 * the fixed ANONYMOUSE value. Any present member of the wrong type, including a non-string
	 * array element, makes the result null.
	 */
	public DataBundle getCameraFeature() {
        DataBundle ret = null;
        if ((isGetCamFeature() == true) && (isSuccess() == true) && (data != null)) {
            ret = new DataBundle();
        }
        try {
            if(ret != null) {
                ret.putString("CamName", ANONYMOUSE);
                if (data.has("CamVer")) {
                    ret.putInt("CamVer", data.getInt("CamVer"));
                }
                if (data.has("StatusPath")) {
                    ret.putString("StatusPath", data.getString("StatusPath"));
                }
                if (data.has("ThumbnailPath")) {
                    ret.putString("ThumbnailPath", data.getString("ThumbnailPath"));
                }
                JSONArray array = null;
                if (data.has("IndexVideoFormat")) {
                	array = data.getJSONArray("IndexVideoFormat");
                }
                String[] formats = null;
                // IndexVideoFormat is stored only for a non-empty array. For example, ["A","B"]
                // gives length 2 and a two-element String[], while [] or an absent member leaves
                // the key unset.
                int length = -1;
                if ( array != null ) {
                	length = array.length();
                	if ( length > 0 ) {
                		formats = new String[length];
                		for (int i = 0; i < length; i++ ) {
                			formats[i] = array.getString(i);
                		}
                	}
                }
                if (formats != null) {
                    ret.putStringArray("IndexVideoFormat", formats);
                }
                if (data.has("WiFiDirect")) {
                    ret.putBool("WiFiDirect", data.getBoolean("WiFiDirect"));
                }
                if (data.has("SessionInterval")) {
                    ret.putInt("SessionInterval", data.getInt("SessionInterval"));
                }
                if (data.has("SessionPath")) {
                    ret.putString("SessionPath", data.getString("SessionPath"));
                }
                if (data.has("LightExist")) {
                    ret.putBool("LightExist", data.getBoolean("LightExist"));
                }
                if (data.has("DualRecExist")) {
                    ret.putBool("DualRecExist", data.getBoolean("DualRecExist"));
                }
            }
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
    }

    /**
     * Returns the Path inside the Video object of a successful MonitorStart reply. A missing
     * object, a missing Path or a type mismatch all give null, because the exception is swallowed.
     */
    public String getMonitorVideoPath() {
        String ret = null;
        if ( (isMonitorStart() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("Video") ) {
					JSONObject obj = data.getJSONObject("Video");
					if (  (obj != null) && obj.has("Path") ) {
						ret = obj.getString("Path");
					}
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
    }

	/**
	 * Same lookup as getMonitorVideoPath but under the Audio object, so either path can be present
	 * without the other.
	 */
	public String getMonitorAudioPath() {
        String ret = null;
        if ( (isMonitorStart() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("Audio") ) {
					JSONObject obj = data.getJSONObject("Audio");
					if (  (obj != null) && obj.has("Path") ) {
						ret = obj.getString("Path");
					}
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
    }

	/**
	 * Returns 0 both for a reported count of zero and when the reply is not a successful
	 * GetMediaTotal or TotalCount is absent or not an integer. The caller cannot tell these cases
	 * apart from the return value.
	 */
	public int getMediaTotalCount() {
		int ret = 0;
        if ( (isGetMediaTotal() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("TotalCount") ) {
					ret = data.getInt("TotalCount");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
    }

	/**
	 * LastDate is returned as the raw string from the reply. It is null when absent, mistyped, or
	 * when the reply is not a successful GetMediaTotal.
	 */
	public String getMediaTotalDate() {
		String ret = null;
        if ( (isGetMediaTotal() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("LastDate") ) {
					ret = data.getString("LastDate");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
	}

	/**
	 * Returns null unless the reply is a successful GetMediaInfo with a MediaList array; an empty
	 * list gives a zero-length array.
	 */
	public DataBundle[] getMediaInfo() {

		DataBundle[] ret = null;

		boolean stateSuccess = false;
        if ( (isGetMediaInfo() == true) ) {
        	stateSuccess = isSuccess();
        }

		try {

			if ( stateSuccess == true ) {

				JSONArray array = null;

				if ( (data != null) && data.has("MediaList") ) {
					array = data.getJSONArray("MediaList");
				}

				int length = -1;
				DataBundle temp = null;
				JSONObject obj = null;
				if ( array != null ) {
					length = array.length();
					// The array is assigned to ret before the loop, so a JSONException at element
					// i returns the array with slots i onward left null. For example, three
					// entries whose second is not an object give [bundle, null, null].
					ret = new DataBundle[length];
					for (int i = 0; i < length; i++ ) {
						obj = array.getJSONObject(i);
						if ( obj != null ) {
							temp = new DataBundle();
							// Missing members get placeholder values (-1 for IndexNum and
							// Duration, null for DateTime), so every bundle carries all three
							// keys.
							if ( obj.has("IndexNum") ) {
								temp.putInt("IndexNum", obj.getInt("IndexNum"));
							}
							else {
								temp.putInt("IndexNum", -1);
							}
							if ( obj.has("DateTime") ) {
								temp.putString("DateTime", obj.getString("DateTime"));
							}
							else {
								temp.putString("DateTime", null);
							}
							if ( obj.has("Duration") ) {
								temp.putInt("Duration", obj.getInt("Duration"));
							}
							else {
								temp.putInt("Duration", -1);
							}
							ret[i] = temp;
						}
					}
				}
			}
		} catch (JSONException e) {
			;
		}
		return ret;
    }

	/**
	 * TotalPoints is read separately from TimeList, so the count and the list come from different
	 * members of the same reply. A result of 0 covers a zero count, an absent or mistyped member,
	 * and a reply of another kind.
	 */
	public int getDigestCount() {
		int ret = 0;
        if ( (isGetDigestInfo() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("TotalPoints") ) {
					ret = data.getInt("TotalPoints");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
    }

	public int[] getDigestInfo() {
		int[] ret = null;
        if ( (isGetDigestInfo() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("TimeList") ) {
					JSONArray array = data.getJSONArray("TimeList");
					int length = -1;
					if ( array != null ) {
						length = array.length();
						// ret is allocated before filling, so if element i is not an integer the
						// exception leaves a full-length array whose entries from i onward are 0.
						// For example, [5, "x", 9] returns [5, 0, 0].
						ret = new int[length];
					}
					if ( ret != null ) {
						for (int i = 0; i < length; i++) {
							ret[i] = array.getInt(i);
						}
					}
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
    }

	/**
	 * RequestType is passed through as the reply's string. It is null when absent or when the
	 * reply is not a successful StartAvTransfer.
	 */
	public String getStartTransferType() {
		String ret = null;
        if ( (isStartAvTransfer() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("RequestType") ) {
					ret = data.getString("RequestType");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
	}

	/**
	 * False both when the camera reports ReadyStatus false and when the reply is not a successful
	 * GetAvTransferStatus or lacks a boolean ReadyStatus.
	 */
	public boolean isTransferReady() {
		boolean ret = false;
        if ( (isGetAvTransferStatus() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("ReadyStatus") ) {
					ret = data.getBoolean("ReadyStatus");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
	}

    /**
     * Path is read from the same status reply as isTransferReady and is returned whatever
     * ReadyStatus says.
     */
    public String getTransferPath() {
        String ret = null;
        if ( (isGetAvTransferStatus() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("Path") ) {
					ret = data.getString("Path");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
    }

	/**
	 * Returns ProgressNumerator; together with getTransferProgressMax the pair reads, for example,
	 * 30 of 120, a quarter done. Both fall back to 0, so a failed or mismatched reply gives 0 of
	 * 0.
	 */
	public int getTransferProgress() {
		int ret = 0;
        if ( (isGetAvTransferStatus() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("ProgressNumerator") ) {
					ret = data.getInt("ProgressNumerator");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
	}

	/**
	 * Denominator of the progress pair. It is 0 when absent or when the reply is not a successful
	 * status reply, a case any division by it has to handle.
	 */
	public int getTransferProgressMax() {
		int ret = 0;
        if ( (isGetAvTransferStatus() == true) && (isSuccess() == true) ) {
			try {
				if ( (data != null) && data.has("ProgressDenominator") ) {
					ret = data.getInt("ProgressDenominator");
				}
			} catch (JSONException e) {
				;
			}
        }
		return ret;
	}

	/**
	 * Raw Requested value: null when absent, "Unknown" when it was not a string.
	 */
	public String getRequested() {
		return requested;
	}

	/**
	 * Checks only Success, not which request was answered, so any successful reply yields a
	 * bundle. Result and Requested are copied so the caller can check the kind. Absent pan and
	 * tilt members are skipped, and a mistyped one makes the whole result null.
	 */
	public DataBundle getPTPosition() {
        DataBundle ret = null;
        if (isSuccess()) {
            ret = new DataBundle();
            ret.putString("Result", result);
            ret.putString("Requested", requested);
            if ( data != null ) {
                try {
                    if (data.has("PanValid")) {
                        ret.putBool("PanValid", data.getBoolean("PanValid"));
                    }
                    if(data.has("PanPosition")) {
                        ret.putInt("PanPosition", data.getInt("PanPosition"));
                    }
                    if(data.has("PanMax")) {
                        ret.putInt("PanMax", data.getInt("PanMax"));
                    }
                    if(data.has("PanMin")) {
                        ret.putInt("PanMin", data.getInt("PanMin"));
                    }
                    if (data.has("TiltValid")) {
                        ret.putBool("TiltValid", data.getBoolean("TiltValid"));
                    }
                    if(data.has("TiltPosition")) {
                        ret.putInt("TiltPosition", data.getInt("TiltPosition"));
                    }
                    if(data.has("TiltMax")) {
                        ret.putInt("TiltMax", data.getInt("TiltMax"));
                    }
                    if(data.has("TiltMin")) {
                        ret.putInt("TiltMin", data.getInt("TiltMin"));
                    }
                } catch(JSONException e) {
                	ret = null;
                }
            }
        }
		return ret;
	}
}
