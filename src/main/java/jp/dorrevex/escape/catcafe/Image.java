/*
 * Holds a Bitmap together with an alpha. Graphics reads that alpha on every draw, so a new alpha
 * takes effect at the next draw without touching the pixels. getGraphics gives a fresh Graphics
 * that draws into this bitmap.
 */
package jp.dorrevex.escape.catcafe;

import android.graphics.Bitmap;

/**
 * A bitmap that the game draws, or draws into through getGraphics. The alpha applies when a
 * Graphics draws this image.
 */
public class Image {

	private Bitmap bitmap;
	private int alpha = 255;

	public Image(Bitmap bitmap, boolean isMutable, boolean isScaled) {
		this.bitmap = bitmap;
	}

	/**
	 * A transparent, mutable ARGB image.
	 */
	public static Image createImage(int width, int height, boolean isMutable) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), false, false);
	}

	public Graphics getGraphics() {
		return new Graphics(this);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getAlpha() {
		return alpha;
	}

	public void dispose() {
		// recycle frees the pixels; after dispose the bitmap and size getters fail, because bitmap
		// is null.
		bitmap.recycle();
		bitmap = null;
	}
}
