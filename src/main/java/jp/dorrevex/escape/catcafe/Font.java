/*
 * Wraps an Android Paint sized for one of four abstract font sizes, scaled by
 * Graphics.getScale100() into device pixels. getFont turns a bitmask of face, style and size flags
 * into a Font. Height, descent and string width are converted back from device pixels into
 * unscaled units by multiplying by 100 and dividing by the same scale.
 */
package jp.dorrevex.escape.catcafe;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	public static int FACE_MONOSPACE = 1;
	public static int FACE_PROPORTIONAL = 1 << 1;
	public static int FACE_SYSTEM = 1 << 2;

	public static int STYLE_BOLD = 1 << 3;
	public static int STYLE_BOLDITALIC = 1 << 4;
	public static int STYLE_ITALIC = 1 << 5;
	public static int STYLE_PLAIN = 1 << 6;

	public static int SIZE_LARGE = 1 << 7;
	public static int SIZE_MEDIUM = 1 << 8;
	public static int SIZE_SMALL = 1 << 9;
	public static int SIZE_TINY = 1 << 10;

	private Typeface type;
	private int size;
	private Paint paint = new Paint();

	/**
	 * The field keeps the unscaled size while a local of the same name holds the scaled pixel
	 * size; text size then drops in 0.1 steps until "あ" fits that size and "0" half of it. With s
	 * 48 and scale 150 the target is 72 px.
	 */
	private Font(Typeface t, int f, float s) {
		type = Typeface.create(t, f);
		// scale
		size = (int) s;
		float size = s * Graphics.getScale100() / 100.0F;
		paint.setTypeface(type);
		float f1 = 0.0F;
		float decF = 0.1F;
		// shrink text size until a full-width and a half-width glyph fit
		while (true) {
			paint.setTextSize(size - f1);
			if (paint.measureText("あ") <= size
					&& paint.measureText("0") <= size / 2.0F) {
				return;
			}
			f1 += decF;
		}
	}

	/**
	 * Later checks overwrite earlier ones, so with several faces or sizes the last one tested wins
	 * (SIZE_TINY over SIZE_LARGE), while style flags are ORed together.
	 */
	public static Font getFont(int info) {
		Typeface t = Typeface.MONOSPACE;
		int f = 0;
		float s = 0.0F;
		if ((info & FACE_MONOSPACE) != 0)
			t = Typeface.MONOSPACE;
		if ((info & FACE_PROPORTIONAL) != 0)
			t = Typeface.SANS_SERIF;
		if ((info & FACE_SYSTEM) != 0)
			t = Typeface.MONOSPACE;
		if ((info & STYLE_BOLD) != 0)
			f |= Typeface.BOLD;
		if ((info & STYLE_BOLDITALIC) != 0)
			f |= Typeface.BOLD_ITALIC;
		if ((info & STYLE_ITALIC) != 0)
			f |= Typeface.ITALIC;
		if ((info & STYLE_PLAIN) != 0)
			f |= Typeface.NORMAL;
		if ((info & SIZE_LARGE) != 0)
			s = 60.0F;
		if ((info & SIZE_MEDIUM) != 0)
			s = 48.0F;
		if ((info & SIZE_SMALL) != 0)
			s = 32.0F;
		if ((info & SIZE_TINY) != 0)
			s = 24.0F;
		return new Font(t, f, s);
	}

	public int getHeight() {
		return (int) ((paint.getFontSpacing() * 100.0F) / Graphics
				.getScale100());
	}

	/**
	 * Adding 0.5 before truncating rounds the descent.
	 */
	public int getDescent() {
		return (int) (((paint.getFontMetrics().descent + 0.5F) * 100.0F) / Graphics
				.getScale100());
	}

	/**
	 * The part before the first ";" is used for "ja", the second part otherwise when one exists;
	 * line breaks are removed before measuring.
	 */
	public int stringWidth(String str) {
		String[] strs = str.split(";");
		String str2 = "";
		if (!Graphics.getLang().equals("ja") && strs.length != 1) {
			str2 = strs[1];
		} else {
			str2 = strs[0];
		}
		str2 = str2.replaceAll("\n", "");
		str2 = str2.replaceAll("\r", "");
		return (int) ((paint.measureText(str2) * 100.0F) / Graphics.getScale100());
	}

	public int getSize() {
		return size;
	}

	public Typeface getTypeface() {
		return type;
	}
}
