/*
 * Shows a 680x480 sketch memo over the screen, with four tool buttons in a column at x=700 to its
 * right. Touch events from CATPad arrive in screen coordinates; each handler clamps them to the
 * area given by setScreenInfo and scales them by 1000/scale into canvas units. A press either hits
 * a button or starts a stroke tied to its pointer id, each move draws a segment from the last
 * point, and the release stamps the end point and frees the pointer. While visible, every key and
 * touch event is marked consumed. getBytes and setBitmap save and restore the drawing as PNG.
 */
package jp.dorrevex.escape.catcafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MemoCanvas implements CATPad.CATPadListener {

	/**
	 * Top-left corners in canvas units; hit tests add each button image's width and height.
	 */
	private static final int BT_CLOSE_LOC[] = {700, 20};
	private static final int BT_DRAW_LOC[] = {700, 150};
	private static final int BT_ERACE_LOC[] = {700, 250};
	private static final int BT_ALLCLEAR_LOC[] = {700, 380};

	private static final int TYPE_DRAW = 0;
	private static final int TYPE_ERACE = 1;

	/**
	 * Side of the eraser square, also used as the line width for erase strokes.
	 */
	private static final int ERACE_SIZE = 50;

	private static final int WIDTH = 680;
	private static final int HEIGHT = 480;

	/**
	 * -1 means no stroke is active, so only one pointer draws at a time.
	 */
	private int pressId = -1;
	private int pressX, pressY;

	private boolean isVisible;

	/**
	 * Per mille: 1000 maps one screen pixel to one canvas unit, 2000 maps two screen pixels to
	 * one.
	 */
	private int scale = 1000;
	private int cx = 0;
	private int cy = 0;
	private int cw = WIDTH;
	private int ch = HEIGHT;

	private int toolType;

	private Image image;
	private Image btClose;
	private Image btDraw;
	private Image btErace;
	private Image btAllClear;

	private Graphics g;

	private Main main;

	public MemoCanvas(Main main) {

		this.main = main;

		image = Image.createImage(WIDTH, HEIGHT, false);
		btClose = new Image(BitmapFactory.decodeResource(
				main.getResources(), R.drawable.close), false, false);
		btDraw = new Image(BitmapFactory.decodeResource(
				main.getResources(), R.drawable.draw), false, false);
		btErace = new Image(BitmapFactory.decodeResource(
				main.getResources(), R.drawable.erace), false, false);
		btAllClear = new Image(BitmapFactory.decodeResource(
				main.getResources(), R.drawable.all_clear), false, false);

		// Draws into the memo image, not onto the screen.
		g = image.getGraphics();

		clearAll();

	}

	public void setScreenInfo(int scale, int x, int y, int width, int height) {
		this.scale = scale;
		cx = x;
		cy = y;
		cw = width;
		ch = height;
	}

	public byte[] getBytes() {
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument does not change the output.
		image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte image[] = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
		}
		return image;
	}

	public void setBitmap(Bitmap bitmap) {
		// Clearing first keeps older strokes from showing through transparent parts of the loaded
		// bitmap.
		clearAll();
		g.getCanvas().drawBitmap(bitmap, 0, 0, null);
	}

	public void clearAll() {
		g.setColor(0);
		g.startEraceMode();
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.endEraceMode();
	}

	/**
	 * Returns true only when BACK closed the memo, so the caller can skip its own BACK handling.
	 */
	public boolean pressFunction(String name) {
		boolean ret = false;
		if (isVisible() && "BACK".equals(name)) {
			setVisible(false);
			ret = true;
		}
		return ret;
	}

	public void keyPressed(CATPad.CATPadEvent ev) {
		if (isVisible()) {
			ev.consumed();
		}
	}

	public void keyReleased(CATPad.CATPadEvent ev) {
		if (isVisible()) {
			ev.consumed();
		}
	}

	public void touchPressed(CATPad.CATPadEvent ev) {
		if (isVisible()) {
			ev.consumed();
			if (pressId == -1) {

				// Touches outside the memo area count as its nearest edge. Example: scale 2000, cx
				// 40, touch x 440 gives (440-40)*1000/2000 = 200.
				int x = Math.min(Math.max(ev.getX(), cx), cx + cw);
				int y = Math.min(Math.max(ev.getY(), cy), cy + ch);

				int ex = (x - cx) * 1000 / scale;
				int ey = (y - cy) * 1000 / scale;

				// Bounds are inclusive and the buttons are tested in order, the first match
				// winning; a button tap leaves pressId at -1, so no stroke starts.
				if (ex >= BT_CLOSE_LOC[0] && ex <= BT_CLOSE_LOC[0] + btClose.getWidth()
						&& ey >= BT_CLOSE_LOC[1] && ey <= BT_CLOSE_LOC[1] + btClose.getHeight()) {
					setVisible(false);
				} else if (ex >= BT_DRAW_LOC[0] && ex <= BT_DRAW_LOC[0] + btDraw.getWidth()
						&& ey >= BT_DRAW_LOC[1] && ey <= BT_DRAW_LOC[1] + btDraw.getHeight()) {
					toolType = TYPE_DRAW;
				} else if (ex >= BT_ERACE_LOC[0] && ex <= BT_ERACE_LOC[0] + btErace.getWidth()
						&& ey >= BT_ERACE_LOC[1] && ey <= BT_ERACE_LOC[1] + btErace.getHeight()) {
					toolType = TYPE_ERACE;
				} else if (ex >= BT_ALLCLEAR_LOC[0] && ex <= BT_ALLCLEAR_LOC[0] + btAllClear.getWidth()
						&& ey >= BT_ALLCLEAR_LOC[1] && ey <= BT_ALLCLEAR_LOC[1] + btAllClear.getHeight()) {
					// The canvas is cleared only on the yes button; no closes the dialog with
					// nothing changed.
					new AlertDialog.Builder(main)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.clear_canvas)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  clearAll();
						}
					})
					.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
				} else {

					if (toolType == TYPE_DRAW) {
						// A 3x3 dot centred on the touch, matching the width-3 lines drawn while
						// moving.
						g.setColor(Graphics.getColorOfRGB(0, 0, 0));
						g.fillRect(ex - 1, ey - 1, 3, 3);
					}

					if (toolType == TYPE_ERACE) {
						g.setColor(0);
						g.startEraceMode();
						g.fillRect(ex - (ERACE_SIZE / 2), ey - (ERACE_SIZE / 2), ERACE_SIZE, ERACE_SIZE);
						g.endEraceMode();
					}

					pressX = ex;
					pressY = ey;
					// Other pointers are ignored until this one is released.
					pressId = ev.getId();
				}

			}
		}
	}

	public void touchMove(CATPad.CATPadEvent ev) {
		if (isVisible()) {
			ev.consumed();
			// Only the pointer that began the stroke extends it.
			if (pressId == ev.getId()) {

				int x = Math.min(Math.max(ev.getX(), cx), cx + cw);
				int y = Math.min(Math.max(ev.getY(), cy), cy + ch);

				int ex = (x - cx) * 1000 / scale;
				int ey = (y - cy) * 1000 / scale;

				if (toolType == TYPE_DRAW) {
					g.setColor(Graphics.getColorOfRGB(0, 0, 0));
					// Joins the previous point to the current one so fast moves leave no gaps.
					g.drawLine(ex, ey, pressX, pressY, 3);
				}

				if (toolType == TYPE_ERACE) {
					g.setColor(0);
					g.startEraceMode();
					g.drawLine(ex, ey, pressX, pressY, ERACE_SIZE);
					g.endEraceMode();
				}

				// The current point becomes the start of the next segment.
				pressX = ex;
				pressY = ey;

			}
		}
	}

	public void touchReleased(CATPad.CATPadEvent ev) {
		if (isVisible()) {
			ev.consumed();
			if (pressId == ev.getId()) {

				int x = Math.min(Math.max(ev.getX(), cx), cx + cw);
				int y = Math.min(Math.max(ev.getY(), cy), cy + ch);

				int ex = (x - cx) * 1000 / scale;
				int ey = (y - cy) * 1000 / scale;

				if (toolType == TYPE_DRAW) {
					g.setColor(Graphics.getColorOfRGB(0, 0, 0));
					g.fillRect(ex - 1, ey - 1, 3, 3);
				}

				if (toolType == TYPE_ERACE) {
					g.setColor(0);
					g.startEraceMode();
					g.fillRect(ex - (ERACE_SIZE / 2), ey - (ERACE_SIZE / 2), ERACE_SIZE, ERACE_SIZE);
					g.endEraceMode();
				}

				// Frees the stroke so the next press can begin one.
				pressId = -1;

			}
		}
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Paints a translucent white backdrop, a grey 120-wide strip for the buttons at x 680 to 800,
	 * then the drawing, then a yellow frame 4 pixels wider on each side behind the selected tool,
	 * then the buttons on top.
	 */
	public void draw(Graphics g) {
		if (isVisible) {
			g.setColor(Graphics.getColorOfRGB(255, 255, 255, 150));
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Graphics.getColorOfRGB(127, 127, 127, 127));
			g.fillRect(WIDTH, 0, 120, HEIGHT);
			g.drawImage(image, 0, 0);
			g.setColor(Graphics.getColorOfRGB(255, 255, 0));
			if (toolType == TYPE_DRAW) {
				g.fillRect(BT_DRAW_LOC[0] - 4, BT_DRAW_LOC[1] - 4, btDraw.getWidth() + 8, btDraw.getHeight() + 8);
			}
			if (toolType == TYPE_ERACE) {
				g.fillRect(BT_ERACE_LOC[0] - 4, BT_ERACE_LOC[1] - 4, btErace.getWidth() + 8, btErace.getHeight() + 8);
			}
			g.drawImage(btClose, BT_CLOSE_LOC[0], BT_CLOSE_LOC[1]);
			g.drawImage(btDraw, BT_DRAW_LOC[0], BT_DRAW_LOC[1]);
			g.drawImage(btErace, BT_ERACE_LOC[0], BT_ERACE_LOC[1]);
			g.drawImage(btAllClear, BT_ALLCLEAR_LOC[0], BT_ALLCLEAR_LOC[1]);
		}
	}

}
