/*
 * Turns colour strings into ARGB ints and answers two display questions about them. The static
 * initialiser parses the name table once into COLORS. parseColor lower-cases its input, tries the
 * hex form first and then falls back to that map. isWarm and isDark read only the RGB bytes and
 * ignore alpha. getTeamBoardBgDrawable and the recommend list serve the team colour picker, and
 * nothing changes after class init.
 */
package com.renvetro.everio_sync_v2.platform.data;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;
import java.util.Locale;

/**
 * CSS colour names and hex forms as the camera's team table and the local team database store
 * them, turned into opaque ARGB colours. Callers treat 0 as "no colour", so a parsed colour is
 * never 0.
 */
public class CssColor {

	/**
	 * The CSS named colours, as name and RRGGBB pairs.
	 */
	private static final String NAMES =
		"aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff "
		+ "beige f5f5dc bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff "
		+ "blueviolet 8a2be2 brown a52a2a burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 "
		+ "chocolate d2691e coral ff7f50 cornflowerblue 6495ed cornsilk fff8dc crimson dc143c "
		+ "cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 "
		+ "darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b "
		+ "darkolivegreen 556b2f darkorange ff8c00 darkorchid 9932cc darkred 8b0000 "
		+ "darksalmon e9967a darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f "
		+ "darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 "
		+ "deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222 "
		+ "floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc "
		+ "ghostwhite f8f8ff gold ffd700 goldenrod daa520 gray 808080 green 008000 "
		+ "greenyellow adff2f grey 808080 honeydew f0fff0 hotpink ff69b4 indianred cd5c5c "
		+ "indigo 4b0082 ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5 "
		+ "lawngreen 7cfc00 lemonchiffon fffacd lightblue add8e6 lightcoral f08080 "
		+ "lightcyan e0ffff lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgreen 90ee90 "
		+ "lightgrey d3d3d3 lightpink ffb6c1 lightsalmon ffa07a lightseagreen 20b2aa "
		+ "lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 "
		+ "lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 "
		+ "magenta ff00ff maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd "
		+ "mediumorchid ba55d3 mediumpurple 9370db mediumseagreen 3cb371 "
		+ "mediumslateblue 7b68ee mediumspringgreen 00fa9a mediumturquoise 48d1cc "
		+ "mediumvioletred c71585 midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 "
		+ "moccasin ffe4b5 navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 "
		+ "olivedrab 6b8e23 orange ffa500 orangered ff4500 orchid da70d6 palegoldenrod eee8aa "
		+ "palegreen 98fb98 paleturquoise afeeee palevioletred db7093 papayawhip ffefd5 "
		+ "peachpuff ffdab9 peru cd853f pink ffc0cb plum dda0dd powderblue b0e0e6 "
		+ "purple 800080 rebeccapurple 663399 red ff0000 rosybrown bc8f8f royalblue 4169e1 "
		+ "saddlebrown 8b4513 salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee "
		+ "sienna a0522d silver c0c0c0 skyblue 87ceeb slateblue 6a5acd slategray 708090 "
		+ "slategrey 708090 snow fffafa springgreen 00ff7f steelblue 4682b4 tan d2b48c "
		+ "teal 008080 thistle d8bfd8 tomato ff6347 turquoise 40e0d0 violet ee82ee "
		+ "wheat f5deb3 white ffffff whitesmoke f5f5f5 yellow ffff00 yellowgreen 9acd32";

	/**
	 * Filled once by the static block and only read afterwards, by parseColor.
	 */
	private static final HashMap<String, Integer> COLORS = new HashMap<String, Integer>();

	static {
		// Split on single spaces; the loop steps by two so that each name is paired with the hex
		// word after it.
		String[] items = NAMES.split(" ");
		for (int i = 0; i + 1 < items.length; i += 2) {
			// OR-ing in full alpha is what keeps a parsed colour non-zero: black gives 0xff000000,
			// not 0.
			COLORS.put(items[i], Integer.valueOf(0xff000000 | Integer.parseInt(items[i + 1], 16)));
		}
	}

	/**
	 * The names offered in the team colour grid (four to a row).
	 */
	private static final String[] RECOMMEND = {
		"red", "orange", "gold", "yellow",
		"lime", "green", "teal", "cyan",
		"skyblue", "blue", "navy", "purple",
		"magenta", "pink", "brown", "maroon",
		"white", "silver", "gray", "black",
	};

	/**
	 * Turns a CSS colour name (any case) or "#rgb" / "#rrggbb" into an opaque ARGB colour.
	 *
	 * @throws IllegalArgumentException for null, an unknown name or a malformed hex form
	 */
	public static int parseColor(String css) throws IllegalArgumentException {
		if (css == null) {
			throw new IllegalArgumentException("no color");
		}
		String s = css.toLowerCase(Locale.ROOT);
		// Only lengths 4 and 7 take the hex path, so "#abcd" falls through to the map lookup and
		// fails as unknown.
		if (s.startsWith("#") && (s.length() == 4 || s.length() == 7)) {
			String hex = s.substring(1);
			if (hex.length() == 3) {
				// "#abc" stands for "#aabbcc".
				hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0))
						.append(hex.charAt(1)).append(hex.charAt(1))
						.append(hex.charAt(2)).append(hex.charAt(2)).toString();
			}
			// Each character is checked because Integer.parseInt accepts a leading sign, so
			// "#-12345" would otherwise parse.
			for (int i = 0; i < hex.length(); i++) {
				if (Character.digit(hex.charAt(i), 16) < 0) {
					throw new IllegalArgumentException("bad color: " + css);
				}
			}
			// Six hex digits fit in 24 bits, so this cannot overflow, and the alpha byte is set
			// above them.
			return 0xff000000 | Integer.parseInt(hex, 16);
		}
		// The lookup uses the lower-cased text, so "Red" finds "red".
		Integer color = COLORS.get(s);
		if (color == null) {
			throw new IllegalArgumentException("unknown color: " + css);
		}
		return color.intValue();
	}

	/**
	 * True for chromatic colours whose hue lies from magenta through red and orange to yellow.
	 * Greys are neither warm nor cold and give false.
	 */
	public static boolean isWarm(int color) {
		// Alpha is ignored, so the same RGB gives the same answer at any opacity.
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		// Grey has no hue, and this check also avoids dividing by zero below.
		if (max == min) {
			return false;
		}
		float d = max - min;
		float hue;
		if (max == r) {
			// Adding 6 before the modulo keeps the hue non-negative. Magenta ff00ff has r as max
			// (checked before b), d=255, (0-255)/255+6=5, so 300 degrees, warm. Orange ffa500
			// gives 165/255, about 38.8 degrees, also warm.
			hue = 60f * (((g - b) / d + 6f) % 6f);
		} else if (max == g) {
			hue = 60f * ((b - r) / d + 2f);
		} else {
			hue = 60f * ((r - g) / d + 4f);
		}
		// Warm covers 0 up to 90 degrees and 300 up to 360; blue, at 240, gives false.
		return hue < 90f || hue >= 300f;
	}

	/**
	 * True when the colour is dark enough that white text reads better on it than black.
	 */
	public static boolean isDark(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		// A weighted brightness on a 0-255 scale in int arithmetic: pure red gives 76245/1000 =
		// 76, so dark, and yellow ffff00 gives 225930/1000 = 225, so not dark.
		return (299 * r + 587 * g + 114 * b) / 1000 < 128;
	}

	/**
	 * A filled rounded rectangle in the given colour, used as a team board background.
	 */
	public static Drawable getTeamBoardBgDrawable(int color, float cornerRadius) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setColor(color);
		d.setCornerRadius(cornerRadius);
		return d;
	}

	/**
	 * The CSS names offered in the team colour grid. Each of them parses.
	 */
	public static String[] getRecommendColorNames() {
		// A clone is returned so callers cannot change the shared list.
		return RECOMMEND.clone();
	}
}
