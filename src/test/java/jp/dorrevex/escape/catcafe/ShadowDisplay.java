/*
 * Shadows every SurfaceView so that getHolder returns a Holder whose lockCanvas draws into one
 * bitmap the size of the display metrics, created on the first lock. A single-permit semaphore is
 * taken by lockCanvas and returned by unlockCanvasAndPost. copy takes the same permit, so it never
 * reads a half-drawn frame.
 */
package jp.dorrevex.escape.catcafe;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in display: Robolectric's SurfaceHolder gives no canvas, so this one draws the surface
 * into a screen-sized bitmap.
 */
@Implements(SurfaceView.class)
public class ShadowDisplay extends ShadowSurfaceView {

	@RealObject
	private SurfaceView surfaceView;
	private final Holder holder = new Holder();
	/**
	 * One permit. A lock that is never unlocked blocks copy and the next lockCanvas for ever.
	 */
	private final Semaphore drawing = new Semaphore(1);
	private Bitmap surface;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** A copy of what the surface shows now. */
	public Bitmap copy() {
		drawing.acquireUninterruptibly();
		try {
			// copy needs at least one lockCanvas first, because surface is only created there.
			return surface.copy(Bitmap.Config.ARGB_8888, true);
		} finally {
			drawing.release();
		}
	}

	/**
	 * Inner class, so every holder shares this shadow's surface and semaphore.
	 */
	public class Holder extends FakeSurfaceHolder {
		@Override
		public android.graphics.Canvas lockCanvas() {
			drawing.acquireUninterruptibly();
			if (surface == null) {
				DisplayMetrics metrics = surfaceView.getResources().getDisplayMetrics();
				surface = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
			}
			return new android.graphics.Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(android.graphics.Canvas canvas) {
			drawing.release();
		}
	}
}
