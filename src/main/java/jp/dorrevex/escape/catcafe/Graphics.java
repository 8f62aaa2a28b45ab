/*
 * Wraps an android.graphics.Canvas with an integer-pixel drawing API for the game. On the screen
 * path, lock takes the surface's canvas and unlock posts it, so every draw call must fall between
 * them. On the image path, the canvas is fixed at construction. Shapes and text share one Paint,
 * so colour, font and erase mode persist from call to call. Images use a separate Paint that
 * carries only the image's alpha, together with the current flip mode.
 */
package jp.dorrevex.escape.catcafe;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Draws on an android.graphics.Canvas: the surface's, between lock and unlock, or an Image's.
 * Coordinates are in the target's pixels.
 */
public class Graphics {

	private SurfaceHolder holder;
	private android.graphics.Canvas canvas;
	/**
	 * Shared by shapes and text: any colour, typeface, size, style or xfermode set here stays in
	 * force for later calls.
	 */
	private Paint paint = new Paint();
	/**
	 * Kept apart from paint so that erase mode and the shape colour never reach images; only its
	 * alpha is set, on each image draw.
	 */
	private Paint imagePaint = new Paint();
	/**
	 * Reused on every image draw rather than allocated each time.
	 */
	private Rect src = new Rect();
	private Rect dst = new Rect();
	private Font font;
	/** 0 none, 1 horizontal, 2 vertical, 3 both */
	private int flipMode;

	public Graphics(SurfaceHolder holder, Main main) {
		this.holder = holder;
	}

	/**
	 * Draws straight into the image's bitmap; lock and unlock belong to the surface path.
	 */
	Graphics(Image image) {
		canvas = new android.graphics.Canvas(image.getBitmap());
	}

	/**
	 * Canvas draws at 800x480 and scales the finished frame, so fonts are not scaled.
	 */
	public static int getScale100() {
		return 100;
	}

	public static String getLang() {
		return Locale.getDefault().getLanguage();
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}

	/**
	 * Alpha comes last here but first in Color.argb.
	 */
	public static int getColorOfRGB(int r, int g, int b, int a) {
		return Color.argb(a, r, g, b);
	}

	public void lock() {
		// lockCanvas can return null while the surface is not ready, and draw calls then throw, so
		// callers check getCanvas first.
		canvas = holder.lockCanvas();
	}

	public void unlock(boolean isPost) {
		// The null check makes a second unlock, or one after a failed lock, do nothing.
		if (canvas != null) {
			holder.unlockCanvasAndPost(canvas);
			canvas = null;
		}
	}

	public android.graphics.Canvas getCanvas() {
		return canvas;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setFont(Font font) {
		this.font = font;
		// font must not be null; its typeface and size are handed to paint at this point.
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getSize());
	}

	public Font getFont() {
		return font;
	}

	public void setFlipMode(int flipMode) {
		this.flipMode = flipMode;
	}

	/**
	 * Until endEraceMode, whatever is drawn clears its pixels to transparent.
	 */
	public void startEraceMode() {
		// Only paint gets the CLEAR mode, so shapes and text erase while drawImage still draws
		// normally through imagePaint.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void endEraceMode() {
		paint.setXfermode(null);
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		// Spans x to x + width with the right and bottom edges excluded, so a width of 0 draws
		// nothing.
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		// Pixel centres, so that a 1 px outline covers whole pixels.
		canvas.drawRect(x + 0.5F, y + 0.5F, x + width + 0.5F, y + height + 0.5F, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		// A square cap extends each end by half a pixel, so the end pixels are covered; e.g.
		// (0,0)-(3,0) runs from 0 to 4 and fills x 0 to 3.
		paint.setStrokeCap(Paint.Cap.SQUARE);
		canvas.drawLine(x1 + 0.5F, y1 + 0.5F, x2 + 0.5F, y2 + 0.5F, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int width) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		// Thick lines use round caps and no half-pixel shift, centred on the given points.
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawImage(Image img, int x, int y) {
		drawImage(img, x, y, 0, 0, img.getWidth(), img.getHeight());
	}

	/**
	 * Draws the part (sx, sy, sw, sh) of the image at (dx, dy) in its own size.
	 */
	public void drawImage(Image img, int dx, int dy, int sx, int sy, int sw, int sh) {
		drawScaledImage(img, dx, dy, sw, sh, sx, sy, sw, sh);
	}

	public void drawScaledImage(Image img, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
		// Both rects take right = left + width; drawBitmap stretches src onto dst, so a dw
		// different from sw scales the image.
		src.set(sx, sy, sx + sw, sy + sh);
		dst.set(dx, dy, dx + dw, dy + dh);
		imagePaint.setAlpha(img.getAlpha());
		canvas.save();
		// Bit 0 mirrors horizontally and bit 1 vertically, about dst's centre so that the flipped
		// image stays in place; e.g. mode 3 with dst (10,10)-(30,20) scales by (-1,-1) around
		// (20,15). save and restore keep the flip from reaching later draws.
		canvas.scale((flipMode & 1) != 0 ? -1 : 1, (flipMode & 2) != 0 ? -1 : 1, dst.exactCenterX(), dst.exactCenterY());
		canvas.drawBitmap(img.getBitmap(), src, dst, imagePaint);
		canvas.restore();
	}

	/**
	 * y is the baseline.
	 */
	public void drawString(String str, int x, int y) {
		paint.setStyle(Paint.Style.FILL);
		// Reset here because drawText may have left centre or right alignment in paint.
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(str, x, y, paint);
	}

	/**
	 * Draws "japanese;other" text, picking the part by language as Font.stringWidth does. (x, y) is
	 * the top left, top centre or top right for align 0, 1 or 2. Lines break at "\n" and wrap at
	 * cols half-width columns, counted as Util.getStrBytes counts them; at most rows lines are
	 * drawn, lineHeight apart.
	 */
	public void drawText(String text, int x, int y, int align, int rows, int cols, int lineHeight) {
		String[] strs = text.split(";");
		// Non-Japanese locales take the second part when there is one; text without a ';' is used
		// whole in every language.
		String str = !getLang().equals("ja") && strs.length != 1 ? strs[1] : strs[0];
		ArrayList<String> lines = new ArrayList<String>();
		// Carriage returns are dropped; the -1 limit keeps trailing empty lines, e.g. "a\n" gives
		// "a" and "".
		for (String line : str.replaceAll("\r", "").split("\n", -1)) {
			do {
				// Starting at 1 always takes at least one character, so a character wider than
				// cols still gets its own line and the loop moves on.
				int end = 1;
				// Grows end while the first end + 1 characters still fit in cols; e.g. with cols 4
				// and each character counting 2, end stops at 2.
				while (end < line.length() && Util.getStrBytes(line.substring(0, end + 1)) <= cols) {
					end++;
				}
				// Brings an empty line's end from 1 to 0, so that line is added once, as an empty
				// line.
				end = Math.min(end, line.length());
				lines.add(line.substring(0, end));
				line = line.substring(end);
			} while (line.length() > 0);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(align == 1 ? Paint.Align.CENTER : align == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		// ascent is negative, so top is y plus the ascent's height: the first baseline, which puts
		// y at the top of the text.
		float top = y - paint.getFontMetrics().ascent;
		// Lines beyond rows are dropped without a mark, and rows 0 draws nothing.
		for (int i = 0; i < rows && i < lines.size(); ++i) {
			canvas.drawText(lines.get(i), x, top + i * lineHeight, paint);
		}
	}

	public void dispose() {
		canvas = null;
		holder = null;
	}
}
