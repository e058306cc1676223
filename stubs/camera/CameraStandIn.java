/*
 * A stand-in for the Wi-Fi video camera (a device) that the app drives; it is not part of the app.
 * It listens on loopback only: HTTP on 127.0.0.1 (a free port unless one is given) and, for
 * discovery, UDP on 127.0.0.2:7872. It keeps the camera's state (recording, zoom, light, pan/tilt,
 * face tracking, mode, the last location sent, its media and a transfer) and answers the app's web
 * API from it: JSON commands POSTed to /cgi-bin/cmd.cgi, an endless multipart status stream that
 * pushes one GetCamStatus part whenever the state changes, live view as multipart JPEG frames it
 * renders and multipart LPCM audio (a tone, 48 kHz 16-bit signed little-endian, 1 channel for
 * CamVer 1, else 2), thumbnails and downloads of the media files in a folder it is given:
 * *.jpg = stills, *.mts / *.m2ts = AVCHD videos, *.mp4 = iFrame videos; a video's duration in
 * seconds is read from a sidecar "<file>.duration" (60 without it), the date is the file's time.
 * POSTs to /cgi-bin/tag.cgi go to TagApi, the tag (scoring) API.
 * Run: java -cp <test classes>:<android-all jar> camera.CameraStandIn [--port N] [--wifi-direct]
 *   [--ver C2R|C3R|C4B9] [--user U P] [--media DIR] [--space-too-small] [--no-discovery]
 */
package camera;

import com.renvetro.everio_sync_v2.middle.webapi.WebApi;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class CameraStandIn {

	private static final String JSON = "application/json";
	/** A boundary may hold characters such as '+' (RFC 2046); the app matches it as text. */
	private static final String BOUNDARY = "frame+part";
	private static final String MULTIPART = "multipart/x-mixed-replace; boundary=" + BOUNDARY;
	private static final String COOKIE = "session";
	private static final String SESSION_PATH = "/start.php";
	private static final String STATUS_PATH = WebApi.PATH_CAMERA_STATUS;
	private static final String THUMBNAIL_PATH = "/cgi-bin/thumbnail.cgi";
	private static final String DOWNLOAD_PATH = "/download/";
	private static final String TAG_PATH = "/cgi-bin/tag.cgi";
	private static final int W = 320, H = 180, RATE = 48000, ZOOM_MAX = 20, PAN_MAX = 170, TILT_MIN = -30, TILT_MAX = 80;

	/** One media file (or a snapshot held in memory). */
	private static class Media {
		final String name;
		final File file;
		final byte[] bytes;
		final long time;
		final int duration;
		final boolean video;

		Media(String name, File file, byte[] bytes, long time, int duration, boolean video) {
			this.name = name; this.file = file; this.bytes = bytes; this.time = time; this.duration = duration; this.video = video;
		}

		byte[] data() throws IOException {
			return bytes != null ? bytes : Files.readAllBytes(file.toPath());
		}
	}

	// Options
	private boolean wifiDirect, spaceTooSmall, chunked, discovery = true;
	private int camVer = 3, fixedPort;
	private String user, pass;
	private File mediaFolder;

	// State, guarded by this; version counts the changes the status stream pushes.
	private boolean running, recording, monitoring, sensorAsleep, faceTracking, locationOn, transferReady;
	private String mode = "Monitor", light = "OFF";
	private int zoom, pan, tilt, panSpeed, tiltSpeed, version, transferPolls, frames;
	private JSONObject lastLocation;
	private Media transfer;
	private final Set<String> sessions = new HashSet<>();
	private final List<Media> stills = new ArrayList<>(), avchd = new ArrayList<>(), iframe = new ArrayList<>();
	private final Random random = new Random();

	private TagApi tagApi;
	private HttpServer server;
	private DatagramSocket udp;
	private ExecutorService pool;
	private ScheduledExecutorService ticker;

	public CameraStandIn wifiDirect(boolean on) { wifiDirect = on; return this; }
	/** "C2R" (CamVer 1), "C3R" (3), anything else 5. */
	public CameraStandIn camVer(String name) { camVer = "C2R".equals(name) ? 1 : "C3R".equals(name) ? 3 : 5; return this; }
	/** Every request then needs HTTP Basic authentication with these; 401 otherwise. */
	public CameraStandIn credentials(String u, String p) { user = u; pass = p; return this; }
	public CameraStandIn mediaFolder(File dir) { mediaFolder = dir; return this; }
	/** Transfers then end in SizeError. */
	public CameraStandIn spaceTooSmall(boolean on) { spaceTooSmall = on; return this; }
	/** Files are sent chunked, without their length. */
	public CameraStandIn chunked(boolean on) { chunked = on; return this; }
	public CameraStandIn discovery(boolean on) { discovery = on; return this; }
	public CameraStandIn port(int port) { fixedPort = port; return this; }

	public synchronized CameraStandIn start() throws IOException {
		File[] files = mediaFolder == null ? null : mediaFolder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String n = f.getName().toLowerCase(Locale.US);
				List<Media> list = n.endsWith(".jpg") ? stills : n.endsWith(".mp4") ? iframe : n.endsWith(".mts") || n.endsWith(".m2ts") ? avchd : null;
				File side = new File(f.getPath() + ".duration");
				if (list != null) {
					int duration = list == stills ? 0 : side.exists() ? Integer.parseInt(new String(Files.readAllBytes(side.toPath())).trim()) : 60;
					list.add(new Media(f.getName(), f, null, f.lastModified(), duration, list != stills));
				}
			}
		}
		ThreadFactory daemons = r -> { Thread t = new Thread(r, "camera-stand-in"); t.setDaemon(true); return t; };
		pool = Executors.newCachedThreadPool(daemons);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), fixedPort), 0);
		HttpContext context = server.createContext("/", this::handle);
		if (user != null) {
			context.setAuthenticator(new BasicAuthenticator("camera") {
				@Override
				public boolean checkCredentials(String u, String p) {
					return user.equals(u) && pass.equals(p);
				}
			});
		}
		server.setExecutor(pool);
		running = true;
		server.start();
		ticker = Executors.newSingleThreadScheduledExecutor(daemons);
		ticker.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
		if (discovery) {
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 7872));
			pool.execute(this::answerSearches);
		}
		return this;
	}

	public void stop() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
		if (udp != null) udp.close();
		ticker.shutdownNow();
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort() { return server.getAddress().getPort(); }
	/** The URL setting for manual mode, "http://127.0.0.1:PORT/". */
	public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }
	public synchronized boolean isRecording() { return recording; }
	public synchronized int getZoom() { return zoom; }
	/** "OFF", "AUTO" or "ON". */
	public synchronized String getLight() { return light; }
	public synchronized int getPan() { return pan; }
	public synchronized int getTilt() { return tilt; }
	/** Speeds of the last SetPTAction (0 = still). */
	public synchronized int getPanSpeed() { return panSpeed; }
	public synchronized int getTiltSpeed() { return tiltSpeed; }
	public synchronized boolean isFaceTracking() { return faceTracking; }
	public synchronized boolean isLocationOn() { return locationOn; }
	/** Params of the last SetLocation (Latitude, Longitude, Altitude, Speed, Course, DateTime), or null. */
	public synchronized JSONObject getLastLocation() { return lastLocation; }
	public synchronized boolean isMonitoring() { return running && monitoring; }
	/** From StartAvTransfer until the file is downloaded, the transfer fails or CancelAvTransfer. */
	public synchronized boolean isTransferRunning() { return transfer != null; }
	/** CamMode: "Monitor", "StillImageIndex", "VideoIndex" or "VideoIndexIframe". */
	public synchronized String getMode() { return mode; }

	/** Record or pause, as the camera's own button would; the status stream pushes it. */
	public synchronized void setRecording(boolean on) {
		recording = on;
		changed();
	}

	/** Switches CamMode (leaving Monitor ends live view); the status stream pushes it. */
	public synchronized void setMode(String camMode) {
		mode = camMode;
		monitoring &= "Monitor".equals(mode);
		changed();
	}

	/** The image sensor falls asleep: live view ends until the next MonitorStart. */
	public synchronized void sleepSensor() {
		sensorAsleep = true;
		monitoring = false;
		changed();
	}

	private void changed() {
		version++;
		notifyAll();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		try {
			if ("POST".equals(method) && WebApi.PATH_COMMAND.equals(path)) {
				send(ex, 200, JSON, command(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			} else if ("POST".equals(method) && TAG_PATH.equals(path)) {
				send(ex, 200, JSON, tagApi().handle(ex.getRequestBody().readAllBytes()));
			} else if (SESSION_PATH.equals(path)) {
				session(ex);
			} else if (WebApi.PATH_HELLO.equals(path)) {
				send(ex, 200, JSON, hasSession(ex) ? reply(WebApi.GET_FEATURE, "Success", feature()) : reply(WebApi.GET_FEATURE, "SessionError", null));
			} else if (WebApi.PATH_SESSION_FINISH.equals(path)) {
				synchronized (this) {
					sessions.remove(cookie(ex));
				}
				send(ex, 200, null, null);
			} else if (STATUS_PATH.equals(path)) {
				statusStream(ex);
			} else if (WebApi.PATH_MJPEG.equals(path) || WebApi.PATH_LPCM.equals(path)) {
				liveStream(ex, WebApi.PATH_MJPEG.equals(path));
			} else if (THUMBNAIL_PATH.equals(path)) {
				thumbnail(ex);
			} else if (path.startsWith(DOWNLOAD_PATH)) {
				download(ex);
			} else {
				send(ex, 404, null, null);
			}
		} catch (JSONException | InterruptedException e) {
			// A stream was stopped, or a reply could not be built: the connection just closes.
		} finally {
			ex.close();
		}
	}

	/** The tag (scoring) API, made on its first request. */
	private synchronized TagApi tagApi() {
		if (tagApi == null) tagApi = new TagApi(this);
		return tagApi;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, data == null || head ? -1 : data.length);
		if (data != null && !head) ex.getResponseBody().write(data);
	}

	private static byte[] reply(String requested, String result, JSONObject data) throws JSONException {
		JSONObject ret = new JSONObject().put("Requested", requested).put("Result", result);
		if (data != null) ret.put("Data", data);
		return ret.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** HEAD opens a session and sets its cookie; GET (the keep-alive) needs a session. */
	private void session(HttpExchange ex) throws IOException {
		int code = 200;
		synchronized (this) {
			if ("HEAD".equals(ex.getRequestMethod())) {
				String id = Long.toHexString(random.nextLong());
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
			} else if (!sessions.contains(cookie(ex))) {
				code = 403;
			}
		}
		send(ex, code, "text/plain", "OK".getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : header.split(";")) {
				if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
			}
		}
		return null;
	}

	private synchronized boolean hasSession(HttpExchange ex) {
		return sessions.contains(cookie(ex));
	}

	private synchronized JSONObject feature() throws JSONException {
		JSONArray formats = new JSONArray().put("AVCHD");
		if (camVer != 1) formats.put("iFrame");
		return new JSONObject().put("CamName", "StandIn").put("CamVer", camVer).put("StatusPath", STATUS_PATH)
				.put("SessionPath", SESSION_PATH).put("SessionInterval", 10).put("ThumbnailPath", THUMBNAIL_PATH)
				.put("IndexVideoFormat", formats).put("WiFiDirect", wifiDirect).put("LightExist", true).put("DualRecExist", false);
	}

	private synchronized JSONObject status() throws JSONException {
		return new JSONObject().put("CamMode", mode).put("CamMotion", recording ? "Recording" : "Normal")
				.put("CamIndexVideoFormat", "VideoIndexIframe".equals(mode) ? "iFrame" : "AVCHD").put("AcExist", false)
				.put("BatteryLevel", 4).put("ZoomLevel", zoom).put("HiDefinition", true).put("PanExist", true)
				.put("TiltExist", true).put("Light", light).put("IsSleepImageSensor", sensorAsleep)
				.put("IsMannerMode", false).put("InTracking", faceTracking ? "Face" : "Off");
	}

	/** Reads {"Command":name,"Params":{...}} and answers {"Requested":name,"Result":...,"Data":{...}}. */
	private byte[] command(HttpExchange ex, String body) throws JSONException, InterruptedException {
		String cmd = "";
		JSONObject p = null;
		try {
			JSONObject req = new JSONObject(body);
			cmd = req.getString("Command");
			p = req.optJSONObject("Params");
		} catch (JSONException e) {
			return reply(cmd, "RequestError", null);
		}
		if (!hasSession(ex)) return reply(cmd, "SessionError", null);
		if (p == null) p = new JSONObject();
		String code = key(p.optString("Ctrl"));
		if ("tele".equals(code) || "wide".equals(code)) Thread.sleep(100); // a held zoom button repeats at this pace
		try {
			return execute(cmd, p);
		} catch (JSONException | IndexOutOfBoundsException e) {
			return reply(cmd, "RequestError", null);
		}
	}

	private synchronized byte[] execute(String cmd, JSONObject p) throws JSONException {
		JSONObject data = null;
		String result = "Success";
		switch (cmd) {
		case "GetCamStatus":
			data = status();
			break;
		case "MonitorStart":
			if (!"Monitor".equals(mode)) return reply(cmd, "ImpossibleError", null);
			monitoring = true;
			if (sensorAsleep) {
				sensorAsleep = false;
				changed();
			}
			data = new JSONObject().put("Video", new JSONObject().put("Path", WebApi.PATH_MJPEG))
					.put("Audio", new JSONObject().put("Path", WebApi.PATH_LPCM));
			break;
		case "MonitorStop":
			monitoring = false;
			break;
		case "SetCamCtrl":
			result = control(key(p.getString("Ctrl")));
			break;
		case "SetCamAutoCtrl":
			if (!p.getString("Light").matches("ON|OFF|AUTO")) return reply(cmd, "RequestError", null);
			light = p.getString("Light");
			changed();
			break;
		case "SetCamCtrlLocation":
			locationOn = "ON".equals(p.getString("LocationCtrl"));
			break;
		case "SetLocation":
			lastLocation = new JSONObject(p.toString());
			break;
		case "SetPTAction":
			panSpeed = p.getInt("Pan");
			tiltSpeed = p.getInt("Tilt");
			break;
		case "GetPTPosition":
			data = new JSONObject().put("PanValid", true).put("PanPosition", pan).put("PanMax", PAN_MAX).put("PanMin", -PAN_MAX)
					.put("TiltValid", true).put("TiltPosition", tilt).put("TiltMax", TILT_MAX).put("TiltMin", TILT_MIN);
			break;
		case "SetPTTracking":
			faceTracking = "ON".equals(p.getString("FaceTracking"));
			changed();
			break;
		case "GetMediaTotal":
			data = new JSONObject().put("TotalCount", list().size()).put("LastDate", list().isEmpty() ? "" : date(list().get(list().size() - 1)));
			break;
		case "GetMediaInfo":
			if (p.getInt("ReqCount") > 10) return reply(cmd, "RequestError", null); // at most 10 a request
			JSONArray entries = new JSONArray();
			int start = p.getInt("StartIndexNum");
			for (int i = start; i < Math.min(list().size(), start + p.getInt("ReqCount")); i++) {
				// A still has no Duration (the app reads a missing one as -1, a still).
				JSONObject entry = new JSONObject().put("IndexNum", i).put("DateTime", date(list().get(i)));
				entries.put(list().get(i).video ? entry.put("Duration", list().get(i).duration) : entry);
			}
			data = new JSONObject().put("MediaList", entries);
			break;
		case "StartAvTransfer":
			// A video's range must lie inside it.
			Media asked = list().get(p.getInt("IndexNum"));
			if (asked.video && p.optInt("StartTime") + p.optInt("Duration") > asked.duration) return reply(cmd, "RequestError", null);
			transfer = asked;
			transferPolls = 0;
			transferReady = false;
			data = new JSONObject().put("RequestType", p.optString("RequestType"));
			break;
		case "CancelAvTransfer":
			transfer = null;
			break;
		case "GetAvTransferStatus":
			if (transfer == null || spaceTooSmall) {
				transfer = null;
				return reply(cmd, spaceTooSmall ? "SizeError" : "SequenceError", null);
			}
			int progress = Math.min(100, 25 * ++transferPolls);
			transferReady = progress == 100;
			data = new JSONObject().put("ReadyStatus", transferReady).put("ProgressNumerator", progress).put("ProgressDenominator", 100);
			if (transferReady) data.put("Path", DOWNLOAD_PATH + transferPolls + (transfer.video ? ".mp4" : ".jpg"));
			break;
		default:
			result = "RequestError";
		}
		return reply(cmd, result, "Success".equals(result) ? data : null);
	}

	/** The remote control codes, compared without case, spaces or underscores ("RecStart" = "rec_start"). */
	private String control(String code) {
		switch (code) {
		case "recstart": recording = true; break;
		case "recstop": recording = false; break;
		case "tele": zoom = Math.min(ZOOM_MAX, zoom + 1); break;
		case "wide": zoom = Math.max(0, zoom - 1); break;
		case "teleend": case "wideend": break;
		case "snapshot":
			try {
				stills.add(new Media("snapshot.jpg", null, frame(), System.currentTimeMillis(), 0, false));
			} catch (IOException e) {
				return "ImpossibleError";
			}
			break;
		case "moderec": case "monitor": setMode("Monitor"); break;
		case "modeimageindex": case "stillimageindex": setMode("StillImageIndex"); break;
		case "modevideoindex": case "videoindex": setMode("VideoIndex"); break;
		case "modevideoindexiframe": case "videoindexiframe": setMode("VideoIndexIframe"); break;
		default: return "RequestError";
		}
		changed();
		return "Success";
	}

	private static String key(String code) {
		return code.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
	}

	/** The media list of the current mode (AVCHD in Monitor mode). */
	private List<Media> list() {
		return "StillImageIndex".equals(mode) ? stills : "VideoIndexIframe".equals(mode) ? iframe : avchd;
	}

	private static String date(Media m) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(m.time));
	}

	private synchronized void tick() {
		pan = Math.max(-PAN_MAX, Math.min(PAN_MAX, pan + 2 * panSpeed));
		tilt = Math.max(TILT_MIN, Math.min(TILT_MAX, tilt + 2 * tiltSpeed));
	}

	private static void part(OutputStream out, String type, byte[] data) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** One GetCamStatus part at once, then one more after each change, until the stand-in stops. */
	private void statusStream(HttpExchange ex) throws IOException, InterruptedException, JSONException {
		ex.getResponseHeaders().set("Content-Type", MULTIPART);
		ex.sendResponseHeaders(200, 0);
		int sent = -1;
		while (true) {
			byte[] part;
			synchronized (this) {
				while (running && sent == version) wait();
				if (!running) return;
				sent = version;
				part = reply(WebApi.GET_STATUS, "Success", status());
			}
			part(ex.getResponseBody(), JSON, part);
		}
	}

	/** JPEG frames or LPCM audio, 10 parts a second, while live view runs (503 when it does not). */
	private void liveStream(HttpExchange ex, boolean video) throws IOException, InterruptedException {
		if (!isMonitoring()) {
			send(ex, 503, null, null);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", MULTIPART);
		ex.sendResponseHeaders(200, 0);
		int channels = camVer == 1 ? 1 : 2;
		long n = 0, next = System.currentTimeMillis();
		while (isMonitoring()) {
			if (video) {
				part(ex.getResponseBody(), "image/jpeg", frame());
			} else {
				byte[] pcm = new byte[RATE / 10 * channels * 2];
				double hz = isRecording() ? 880 : 440;
				for (int i = 0; i < RATE / 10; i++, n++) {
					short s = (short) (Math.sin(2 * Math.PI * hz * n / RATE) * 6000);
					for (int c = 0; c < channels; c++) {
						pcm[(i * channels + c) * 2] = (byte) s;
						pcm[(i * channels + c) * 2 + 1] = (byte) (s >> 8);
					}
				}
				part(ex.getResponseBody(), "audio/L16", pcm);
			}
			next += 100;
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	/** A frame drawn from the state: light sets the background, a white square grows with zoom and moves with pan/tilt, a yellow ring shows face tracking, a red dot recording, a green bar counts frames. */
	private byte[] frame() throws IOException {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		synchronized (this) {
			g.setColor("ON".equals(light) ? new Color(110, 140, 190) : "AUTO".equals(light) ? new Color(60, 80, 130) : new Color(25, 35, 60));
			g.fillRect(0, 0, W, H);
			int size = 40 + 6 * zoom, x = (W - size) / 2 - pan / 2, y = (H - size) / 2 + tilt / 2;
			g.setColor(Color.WHITE);
			g.fillRect(x, y, size, size);
			g.setColor(Color.YELLOW);
			if (faceTracking) g.drawOval(x - 6, y - 6, size + 12, size + 12);
			g.setColor(Color.RED);
			if (recording) g.fillOval(8, 8, 16, 16);
			g.setColor(Color.GREEN);
			g.fillRect(0, H - 4, (frames++ % 32 + 1) * W / 32, 4);
		}
		g.dispose();
		return jpeg(img);
	}

	private static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** GET ThumbnailPath?IndexNum=i&StartTime=s: a still scaled down, or a plain tile for a video. */
	private void thumbnail(HttpExchange ex) throws IOException {
		Media m = null;
		String query = String.valueOf(ex.getRequestURI().getQuery());
		synchronized (this) {
			for (String kv : query.split("&")) {
				int i = kv.startsWith("IndexNum=") ? Integer.parseInt(kv.substring(9)) : -1;
				if (i >= 0 && i < list().size()) m = list().get(i);
			}
		}
		if (m == null) {
			send(ex, 404, null, null);
			return;
		}
		BufferedImage src = m.video ? null : ImageIO.read(new ByteArrayInputStream(m.data()));
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(m.name.hashCode()));
		g.fillRect(0, 0, 160, 90);
		if (src != null) g.drawImage(src, 0, 0, 160, 90, null);
		g.dispose();
		send(ex, 200, "image/jpeg", jpeg(img));
	}

	/** GET of the Path a ready transfer reported: the file, typed image/jpeg or video/mp4. */
	private void download(HttpExchange ex) throws IOException {
		Media m;
		synchronized (this) {
			m = transferReady ? transfer : null;
		}
		if (m == null) {
			send(ex, 404, null, null);
			return;
		}
		String type = m.video ? "video/mp4" : "image/jpeg";
		if (chunked) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(m.data());
		} else {
			send(ex, 200, type, m.data());
		}
		synchronized (this) {
			if (transfer == m) transfer = null;
		}
	}

	/** Answers each search datagram {"Command":...} with Host, Port, Scheme and WiFiDirect. */
	private void answerSearches() {
		byte[] buf = new byte[512];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				udp.receive(in);
				String cmd = new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1)).getString("Command");
				JSONObject data = new JSONObject().put("Host", "127.0.0.1").put("Port", getPort()).put("Scheme", "http").put("WiFiDirect", wifiDirect);
				byte[] out = new JSONObject().put("Requested", cmd).put("Result", "Success").put("Data", data).toString().getBytes(StandardCharsets.ISO_8859_1);
				udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
			} catch (IOException | JSONException e) {
				// A closed socket ends the loop; a datagram that is not a search is skipped.
			}
		}
	}

	public static void main(String[] args) throws Exception {
		CameraStandIn cam = new CameraStandIn();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": cam.port(Integer.parseInt(args[++i])); break;
			case "--wifi-direct": cam.wifiDirect(true); break;
			case "--ver": cam.camVer(args[++i]); break;
			case "--user": cam.credentials(args[++i], args[++i]); break;
			case "--media": cam.mediaFolder(new File(args[++i])); break;
			case "--space-too-small": cam.spaceTooSmall(true); break;
			case "--no-discovery": cam.discovery(false); break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		cam.start();
		System.out.println("Camera stand-in at " + cam.getUrl());
		Thread.currentThread().join();
	}
}
