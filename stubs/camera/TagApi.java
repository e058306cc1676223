// A stand-in for the Wi-Fi video camera (a device), not app code: the camera's tag (scoring) API.
// CameraStandIn hands it the body of every POST on the tag path. It keeps a teams table and the
// list of markers put; the game (started or not, teams, scores, tiebreak, title, caption) is
// worked out from that list, so removing the newest marker (undo) takes its effect back.
package camera;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TagApi {

	/** Seconds after a marker during which marking and scoring are shown as disabled. */
	private static final int MARKER_INTERVAL_LIMIT = 1;
	private static final int TID_CAPTION = 5, TID_CURRENT_SCORE = 20, TID_GAMEEND = 50,
			TID_GAMESTART = 52, TID_SCORE = 70, TID_TBEND = 89, TID_TBSTART = 91;

	private final CameraStandIn cam;
	private final List<JSONObject> teams = new ArrayList<JSONObject>();
	private final List<JSONObject> markers = new ArrayList<JSONObject>();
	private long lastMarkerTime;
	private int nextGid;

	/** The game as the markers so far make it. */
	private static class Game {
		boolean started, tiebreak;
		int[] gids;
		int[] scores = new int[6];
		Object title = JSONObject.NULL, caption = JSONObject.NULL;
	}

	public TagApi(CameraStandIn cam) {
		this.cam = cam;
	}

	/** Answers one request body with the reply body. */
	public synchronized byte[] handle(byte[] body) {
		String reply;
		try {
			JSONObject req = (JSONObject) new JSONTokener(new String(body, StandardCharsets.ISO_8859_1)).nextValue();
			JSONObject data = answer(req.getString("commands"), req);
			reply = new JSONObject().put("ret", "ok").put("data", data).toString();
		} catch (JSONException | ClassCastException e) {
			reply = "{\"ret\":\"err1:invalid request\"}";
		} catch (IllegalStateException e) {
			reply = "{\"ret\":\"" + e.getMessage() + "\"}";
		}
		// Non-ASCII text goes back as \\uXXXX escapes, so the reply reads the same in any charset.
		StringBuilder sb = new StringBuilder();
		for (char c : reply.toCharArray()) {
			if (c < 0x7f) {
				sb.append(c);
			} else {
				sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			}
		}
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private JSONObject answer(String verb, JSONObject req) throws JSONException {
		switch (verb) {
		case "getdoc":
			String doc = req.getJSONArray("args").optString(0);
			if ("specs".equals(doc)) {
				return new JSONObject().put("commands-ver", new JSONObject().put("ver", 1).put("rev", 0))
						.put("default-teams-ref", "teams").put("marker-interval-limit", MARKER_INTERVAL_LIMIT)
						.put("team-name-disp-len", 12).put("person-name-disp-len", 15)
						.put("team-mbrs-disp-count", 24).put("game-title-disp-len", 30)
						.put("caption-disp-len", 16);
			} else if ("state".equals(doc)) {
				return state();
			} else if ("teams".equals(doc)) {
				return new JSONObject().put("teams", new JSONArray(teams));
			}
			throw new IllegalStateException("err2:no document");
		case "setteam":
			return setTeam(req.getJSONObject("nprms"));
		case "putmk":
			putMarker(req.getJSONObject("nprms"));
			return new JSONObject();
		case "rmprmk":
			if (markers.isEmpty()) {
				throw new IllegalStateException("err3:no marker");
			}
			markers.remove(markers.size() - 1);
			lastMarkerTime = 0;
			return new JSONObject();
		default:
			throw new IllegalStateException("err1:invalid command");
		}
	}

	private JSONObject setTeam(JSONObject p) throws JSONException {
		JSONObject team = new JSONObject().put("name", p.get("name")).put("color", p.get("color")).put("mbrs", p.get("mbrs"));
		if (p.has("gid")) {
			JSONObject old = team(p.getInt("gid"));
			if (old == null) {
				throw new IllegalStateException("err4:no team");
			}
			teams.set(teams.indexOf(old), team.put("gid", p.getInt("gid")));
		} else {
			teams.add(team.put("gid", nextGid++));
		}
		return new JSONObject().put("gids", new JSONArray().put(team.getInt("gid")));
	}

	/** Checks a marker against the game so far and keeps it. */
	private void putMarker(JSONObject m) throws JSONException {
		Game g = replay();
		int tid = m.getInt("tid");
		if (tid == TID_GAMESTART) {
			JSONArray gids = m.getJSONArray("gids");
			if (g.started || team(gids.getInt(0)) == null || team(gids.getInt(1)) == null
					|| gids.getInt(0) == gids.getInt(1)) {
				throw new IllegalStateException("err5:cannot start game");
			}
		} else if (tid == TID_GAMEEND || tid == TID_SCORE || tid == TID_CURRENT_SCORE
				|| tid == TID_TBSTART || tid == TID_TBEND || tid == TID_CAPTION) {
			if (!g.started) {
				throw new IllegalStateException("err6:no game");
			}
			if (tid == TID_SCORE) {
				side(g, m.getInt("gid"));
			} else if (tid == TID_CURRENT_SCORE) {
				side(g, m.getJSONArray("gids").getInt(0));
				side(g, m.getJSONArray("gids").getInt(1));
			}
		} else if (!cam.isRecording()) {
			throw new IllegalStateException("err7:not recording");
		}
		markers.add(m);
		lastMarkerTime = System.currentTimeMillis();
	}

	private Game replay() throws JSONException {
		Game g = new Game();
		for (JSONObject m : markers) {
			switch (m.getInt("tid")) {
			case TID_GAMESTART:
				g = new Game();
				g.started = true;
				JSONArray gids = m.getJSONArray("gids");
				g.gids = new int[] {gids.getInt(0), gids.getInt(1)};
				g.title = m.opt("gameTitle");
				break;
			case TID_GAMEEND:
				g.started = false;
				break;
			case TID_SCORE:
				// "scores" holds the points of layers 1, 2, 3 for one team.
				JSONArray points = m.getJSONArray("scores");
				int side = side(g, m.getInt("gid"));
				for (int i = 0; i < points.length() && i < 3; i++) {
					g.scores[2 * i + side] += points.getInt(i);
				}
				break;
			case TID_CURRENT_SCORE:
				// Changes laid out as the state's scores, for the teams in "gids".
				JSONArray diffs = m.getJSONArray("scores");
				JSONArray teamIds = m.getJSONArray("gids");
				for (int i = 0; i < diffs.length() && i < 6; i++) {
					g.scores[2 * (i / 2) + side(g, teamIds.getInt(i % 2))] += diffs.getInt(i);
				}
				break;
			case TID_TBSTART:
				g.tiebreak = true;
				break;
			case TID_TBEND:
				g.tiebreak = false;
				break;
			case TID_CAPTION:
				g.caption = m.opt("captionComment");
				break;
			}
		}
		return g;
	}

	private JSONObject state() throws JSONException {
		Game g = replay();
		boolean recording = cam.isRecording();
		boolean waiting = System.currentTimeMillis() - lastMarkerTime < MARKER_INTERVAL_LIMIT * 1000L;
		JSONObject s = new JSONObject()
				.put("video-rec", recording ? 1 : 0).put("dev-full", false).put("dev-protect", false)
				.put("isGameStarted", g.started)
				.put("isGameStartEnabled", !g.started)
				.put("isGameEndEnabled", g.started)
				.put("isMarkEnabled", recording && !waiting)
				.put("isScoreEnabled", g.started && !waiting)
				.put("isCaptionEnabled", g.started && !waiting)
				.put("isUndoEnabled", !markers.isEmpty())
				.put("isTiebreak", g.tiebreak)
				.put("scores", new JSONArray(g.scores))
				.put("gameTitle", g.title)
				.put("captionComment", g.caption);
		if (g.gids != null) {
			s.put("gids", new JSONArray(g.gids));
		}
		return s;
	}

	private JSONObject team(int gid) {
		for (JSONObject t : teams) {
			if (t.optInt("gid", -1) == gid) {
				return t;
			}
		}
		return null;
	}

	/** 0 or 1 for a team of the game. */
	private static int side(Game g, int gid) {
		if (g.gids != null && g.gids[0] == gid) {
			return 0;
		} else if (g.gids != null && g.gids[1] == gid) {
			return 1;
		}
		throw new IllegalStateException("err8:team not in game");
	}
}
