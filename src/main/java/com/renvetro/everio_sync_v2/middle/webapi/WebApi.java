/*
 * Holds the fixed strings of the device HTTP API: server paths for each CGI and PHP endpoint,
 * command names, the JSON keys found in requests and replies, the values those keys can hold, and
 * a few numeric sentinels. The groups follow the comment headings. E_* strings are result values,
 * MODE_* and MOTION_* strings are values of their matching keys, and SET_* and GET_* strings are
 * command names. Only constants appear here.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

public interface WebApi
{
	
	// Pathname and Filename
	public static final String PATH_HELLO = "/cgi-bin/hello.cgi";
	public static final String PATH_ERROR_CODE = "/cgi-bin/error_code.cgi";
	public static final String PATH_COMMAND = "/cgi-bin/cmd.cgi";
	public static final String PATH_LPCM = "/cgi-bin/lpcm.cgi";
	public static final String PATH_CAMERA_STATUS = "/cgi-bin/camera_status.cgi";
	public static final String PATH_MJPEG = "/cgi-bin/mjpeg.cgi";
	public static final String PATH_MPEG2TS = "/cgi-bin/mpeg2ts.cgi";
	public static final String PATH_PTZ_POSITION = "/cgi-bin/ptz_position.cgi";
	public static final String PATH_DIGITAL_PTZ_POSITION = "/cgi-bin/digital_ptz_position.cgi";
	public static final String PATH_RESOURCE_RELEASE = "/cgi-bin/resource_release.cgi";
	public static final String PATH_AUTO_STATUS = "/cgi-bin/auto_status.cgi";
	public static final String PATH_GET_JPG = "/cgi-bin/get_jpg.cgi";
	public static final String PATH_SETTING_MENU = "/php/send_setting.php";
	public static final String PATH_SESSION_FINISH = "/php/session_finish.php";	
	/**
	 * Despite the PATH_ prefix, this holds a key name rather than a server path, and so does
	 * PATH_STATUS.
	 */
	public static final String PATH_THUMBNAIL		= "ThumbnailPath";
	
	public static final String PATH_USER_KICK = "/php/session_user_force_end.php";
	public static final String PATH_STATUS		= "StatusPath";
	public static final String PATH_PT_POSITION = "/cgi-bin/pt_position.cgi";	
	
	// Request
	public static final String CMD				= "Command";
	/**
	 * Alias with the same value as CMD, so either name gives the same key.
	 */
	public static final String COMMAND			= CMD;
	
	public static final String CTRL				= "Ctrl";
	public static final String CTRL_LOC			= "LocationCtrl";
	/**
	 * A Ctrl value, as opposed to a key name.
	 */
	public static final String CTRL_CMD_END		= "End";
	
	// Result Command
	public static final String GET_MEDIA_INFO	= "GetMediaInfo";
	/**
	 * This command name is the one TransferStatusHttpImpl checks a reply against.
	 */
	public static final String GET_AV_STATUS	= "GetAvTransferStatus";
	public static final String GET_MEDIA_TOTAL	= "GetMediaTotal";
	public static final String GET_STATUS		= "GetCamStatus";
	public static final String GET_FEATURE		= "GetCamFeature";
	public static final String GET_PT_POSITION	= "GetPTPosition";
	public static final String GET_DIGEST_INFO	= "GetDigestInfo";
	
	public static final String IS_SLEEP_SENSOR = "IsSleepImageSensor";
	public static final String HOST		= "Host";
	
	// Result
	public static final String RES				= "Result";
	public static final String DATA				= "Data";
	public static final String DATE_TIME		= "DateTime";
	
	// Extention
	public static final String TOTAL			= "TotalCount";
	public static final String INDEX			= "IndexNum";
	public static final String START_INDEX		= "StartIndexNum";
	public static final String START_SEC		= "StartTime";
	public static final String DURATION			= "Duration";
	
	public static final String CAMERA_NAME		= "CamName";
	public static final String CAMERA_VERSION	= "CamVer";
	public static final String VIDEO_FORMATS	= "IndexVideoFormat";
	public static final String WIFI_DIRECT			= "WiFiDirect";
	public static final String REDUCED			= "ReducedSize";
	public static final String BATT_LEVEL		= "BatteryLevel";
	public static final String AC_EXIST			= "AcExist";
	
	public static final String LIGHT_STATUS		= "Light";
	public static final String LIGHT_EXIST		= "LightExist";
	public static final String MOTION			= "CamMotion";
	/**
	 * MOTION_RECORDING and MOTION_NORMAL are values of the CamMotion key.
	 */
	public static final String MOTION_RECORDING = "Recording";
	public static final String MOTION_NORMAL	= "Normal";
	public static final String FACE_TRACKING			= "FaceTracking";
	public static final String IN_TRACKING				= "InTracking";
	/**
	 * The three values after IN_TRACKING are what that key can hold.
	 */
	public static final String IN_TRACKING_OFF			= "Off";
	public static final String IN_TRACKING_DISABLED		= "Disabled";
	public static final String IN_TRACKING_FACE			= "Face";
	
	public static final String ASPECT_RATIO				= "AspectRatio";
	public static final String FREE_SPACE		= "FreeSpace";
	public static final String AUDIO			= "Audio";
	/**
	 * The misspelled names are kept as they are. RESLOUTION1280 and RESLOUTION640 are values of
	 * the Resolution key in width x height form.
	 */
	public static final String RESLOUTION		= "Resolution";
	public static final String RESLOUTION1280	= "1280x720";
	public static final String RESLOUTION640	= "640x360";
	public static final String FRAME_RATE		= "FrameRate";
	public static final String PANEXIST			= "PanExist";
	public static final String TILTEXIST		= "TiltExist";
	public static final String PANVALID			= "PanValid";
	public static final String TILTVALID		= "TiltValid";
	public static final String PANMIN			= "PanMin";
	public static final String PANMAX			= "PanMax";
	public static final String TILTMIN			= "TiltMin";
	public static final String TILTMAX			= "TiltMax";
	public static final String DUALREC_EXIST	= "DualRecExist";
	public static final String IS_MANNER_MODE	= "IsMannerMode";
	
	/**
	 * Values of the Result key. E_SUCCESS is the only success value, and the others name a class
	 * of failure such as session, size or sequence.
	 */
	public static final String E_SUCCESS		= "Success";
	public static final String E_SESSION		= "SessionError";
	public static final String E_REQUEST		= "RequestError";
	public static final String E_SIZE			= "SizeError";
	public static final String E_ILLEGAL		= "IllegalError";
	public static final String E_SEQUENCE		= "SequenceError";
	public static final String E_IMPOSSIBLE		= "ImpossibleError";
	public static final String E_DISABLE		= "DisableError";
	
	// MODE
	public static final String MODE				= "CamMode";
	/**
	 * Values of the CamMode key.
	 */
	public static final String MODE_MONITOR			= "Monitor";
	public static final String MODE_INDEX_PHOTO		= "StillImageIndex";
	public static final String MODE_INDEX_VIDEO		= "VideoIndex";
	public static final String MODE_INDEX_VIDEO_IFRAME	= "VideoIndexIframe";
	
	/**
	 * Command names for monitoring, camera control, AV transfer and location; they go out as the
	 * Command value.
	 */
	public static final String SET_MONI_START= "MonitorStart";
	public static final String SET_MONI_STOP = "MonitorStop";
	public static final String SET_CTRL			= "SetCamCtrl";
	public static final String SET_CTRL_LOC		= "SetCamCtrlLocation";
	public static final String SET_AUTO_CTRL	= "SetCamAutoCtrl";
	public static final String SET_AV_START		= "StartAvTransfer";
	public static final String SET_AV_CANCEL	= "CancelAvTransfer";
	public static final String SET_FORMAT		= "SetVideoIndexFormat";
	public static final String INDEX_FORMAT		= "CamIndexVideoFormat";
	public static final String SET_LOC			= "SetLocation";
	
	public static final String SET_PT_ACTION	= "SetPTAction";
	public static final String SET_PT_CTRL		= "SetPTCtrl";
	public static final String SET_PT_TRACKING	= "SetPTTracking";
	public static final String SET_PT_POSITION	= "SetPTPosition";
	
	// RequestType
	public static final String TOTAL_POINTS		= "TotalPoints";
	public static final String REQ_COUNT		= "ReqCount";
	public static final String RES_COUNT		= "ResCount";
	public static final String TIME_LIST		= "TimeList";
	
	// Audio
	public static final String HIGH_DEF			= "HiDefinition";
	
	// MediaList
	public static final String MEDIA_LIST		= "MediaList";
	
	// Error
	public static final String PARAMS			= "Params";
	public static final String FORMAT			= "Format";
	
	// Authentication
	public static final String SEARCH			= "Search_Everio2012Regular";
	
	// Session
	public static final String SESSION_PATH		= "SessionPath";
	public static final String SESSION_INTERVAL	= "SessionInterval";
	
	// Status
	public static final String VIDEO			= "Video";
	public static final String UNKNOWN			= "Unknown";
	public static final String LAST_DATE		= "LastDate";

	// PT-Position
	public static final String PAN				= "Pan";
	public static final String TILT				= "Tilt";
	public static final String PAN_POSITION		= "PanPosition";
	public static final String TILT_POSITION	= "TiltPosition";
	public static final String ZOOM_LEVEL		= "ZoomLevel";
	public static final String PATH				= "Path";
	public static final String PAN_SPEED		= "PanSpeed";
	public static final String TILT_SPEED		= "TiltSpeed";
	public static final String SPEED			= "Speed";
	/**
	 * Integer sentinel equal to -32768, meaning no altitude is available.
	 */
	public static final int ALTITUDE_DISABLE	= Short.MIN_VALUE;
	/**
	 * -1.0f marks a missing speed or course.
	 */
	public static final float SPEED_DISABLE		= -1.0f;
	public static final float COURSE_DISABLE	= -1.0f;
	
	public static final String HEIGHT		= "Height";
	public static final String WIDTH		= "Width";
	public static final String ALTITUDE		= "Altitude";
	public static final String LATITUDE		= "Latitude";
	public static final String LONGITUDE	= "Longitude";
	public static final String COURSE		= "Course";
	
	// GetMediaInfo
	public static final String VALID		= "Valid";
	public static final String REQ_TYPE		= "RequestType";
	
	// DigitalFilter
	public static final String SCHEME		= "Scheme";
	public static final String PORT			= "Port";
	
	// MIME
	public static final String MIME_TYPE_IMAGE	= "\"image\\/jpeg\"";
	public static final String MIME_TYPE_VIDEO	= "\"video\\/mp4\"";
	public static final String MIME_TYPE_IFRAME= "\"video\\/mp4_iframe\"";
	
	// Force-Quit
	public static final String REQ				= "Requested";
	
	// Transfer
	public static final String PROGRESS			= "ProgressNumerator";
	public static final String PROGRESS_MAX		= "ProgressDenominator";
	public static final String READY			= "ReadyStatus";
}
