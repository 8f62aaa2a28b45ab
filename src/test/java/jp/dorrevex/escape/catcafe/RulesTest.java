/*
 * Unit tests of the building blocks under the game: Variable clamping and byte cuts, BeanField
 * writing and pooling, DataPool's slot files, Font width rules, and Graphics erase, alpha, flip,
 * scaling and text layout. Image tests draw into off-screen Images and read pixels back from the
 * Bitmap. The inked and text helpers turn text drawing into yes-or-no checks on rectangular bands.
 */
package jp.dorrevex.escape.catcafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the parts the game rests on: values, fields, save slots, fonts and drawing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void variablesClampIntsAndCutStringsToTheirShiftJisBytes() {
		// The arguments read as name, default, max, min and a saved flag. 20 clamps to 10, -9
		// clamps to -5, and a String sets the default 1 again.
		Variable n = new Variable("n", 1, 10, -5, false);
		n.setValue(20);
		assertEquals(10, n.getValue());
		n.setValue(-9);
		assertEquals(-5, n.getValue());
		n.setValue("7");
		assertEquals("a wrong type resets to the default", 1, n.getValue());
		// Here min 10 is above max 5. The value 7 ends as 10, so the min bound is applied last.
		Variable crossed = new Variable("c", 0, 5, 10, false);
		crossed.setValue(7);
		assertEquals("min wins over max", 10, crossed.getValue());

		// The limit counts Shift_JIS bytes. Each of the three hiragana takes 2 bytes, so 6 bytes
		// are cut to 4, which keeps two characters. A limit of 0 leaves strings uncut.
		Variable s = new Variable("s", "", 4, false);
		s.setValue("\u3042\u3044\u3046");
		assertEquals("\u3042\u3044", s.getValue());
		s.setValue("abcdef");
		assertEquals("abcd", s.getValue());
		Variable free = new Variable("f", "", 0, false);
		free.setValue("abcdef");
		assertEquals("abcdef", free.getValue());
	}

	@Test
	public void beanFieldsWriteTheirArrayAndAreReused() {
		int[] nums = {0, 0};
		// The field is bound to element 1 of nums, so setValue writes nums[1].
		BeanField field = BeanField.getInstance(nums, 1);
		field.setValue(Integer.valueOf(5));
		assertEquals(5, nums[1]);
		field.free();
		BeanField again = null;
		// free puts the field back for reuse. getInstance is called up to 1000 times until the
		// same object comes back, now bound to a new String array.
		for (int i = 0; i < 1000 && again != field; ++i) {
			again = BeanField.getInstance(new String[] {"a"}, 0);
		}
		assertTrue("a freed field comes back", again == field);
		assertEquals("a", again.getValue());
		again.setValue("b");
		assertEquals("b", again.getValue());
	}

	@Test
	public void dataPoolWritesItsSlotLayoutAndReadsItBack() throws Exception {
		File dir = Files.createTempDirectory("pool").toFile();
		// Slot files are named prefix + slot + ".sp", so slot 0 is s0.sp in the temporary
		// directory.
		String prefix = dir.getPath() + "/s";
		// A mix of saved variables and one unsaved variable, temp, so the expected bytes show
		// which variables are written. Any change to the slot format must update expected.
		Variable[] variables = {new Variable("i", 258, 1000, -1000, true), new Variable("s", "ab", 10, true),
				new Variable("temp", 3, 10, 0, false), new Variable("b", true, true), new Variable("t", "\u306d\u3053", 10, true),
				new Variable("neg", -2, 10, -10, true)};
		new DataPool(2, prefix, variables).saveSlot(0);
		byte[] expected = {2, 1, 0, 0, 'a', 'b', 0, 1, (byte) 0x82, (byte) 0xcb, (byte) 0x82, (byte) 0xb1, 0, -2, -1, -1, -1};
		assertArrayEquals(expected, Files.readAllBytes(new File(prefix + "0.sp").toPath()));

		DataPool pool = new DataPool(2, prefix, variables);
		assertEquals(258, pool.loadIntField(0, "i"));
		assertEquals("ab", pool.loadStringField(0, "s"));
		assertEquals("\u306d\u3053", pool.loadStringField(0, "t"));
		assertTrue(pool.loadBooleanField(0, "b"));
		assertEquals(-2, pool.loadIntField(0, "neg"));
		// A name that is not among the variables reads as an empty string.
		assertEquals("", pool.loadStringField(0, "missing"));
		assertTrue(pool.isEmptySlot(1));
		// Slot 1 was never saved, so it counts as empty and an int read from it gives 0.
		assertEquals(0, pool.loadIntField(1, "i"));

		variables[1].setValue("x");
		pool.saveSlot(1);
		pool.loadSlot(1);
		assertEquals("x", variables[1].getValue());
		// The three-slot pool copies never-saved slot 2 over slot 1, which leaves slot 1 empty
		// again.
		new DataPool(3, prefix, variables).copySlot(2, 1);
		assertTrue("a copy of an empty slot", pool.isEmptySlot(1));
		new File(prefix + "0.sp").delete();
		new File(prefix + "1.sp").delete();
		dir.delete();
	}

	@Test
	public void fontsMeasureTheLanguagesPartWithoutLineBreaks() {
		Font font = Font.getFont(Font.FACE_MONOSPACE | Font.STYLE_PLAIN | Font.SIZE_TINY);
		// The text before ';' is the Japanese part. Under a default locale that is not Japanese,
		// only "Yes" is measured, and a line break adds no width.
		assertEquals(font.stringWidth("Yes"), font.stringWidth("\u306f\u3044;Yes"));
		assertEquals(font.stringWidth("AB"), font.stringWidth("A\nB"));
		assertTrue(font.stringWidth("0") <= 12);
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so later tests keep it.
		Locale.setDefault(Locale.JAPANESE);
		try {
			assertEquals(font.stringWidth("\u306f\u3044"), font.stringWidth("\u306f\u3044;Yes"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * 20×20 image in four 10×10 squares. i % 2 picks the column and i / 2 the row, giving red
	 * top-left, green top-right, blue bottom-left and black bottom-right.
	 */
	private static Image quarters() {
		Image img = Image.createImage(20, 20, false);
		Graphics g = img.getGraphics();
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
		for (int i = 0; i < 4; ++i) {
			g.setColor(colors[i]);
			g.fillRect(i % 2 * 10, i / 2 * 10, 10, 10);
		}
		return img;
	}

	@Test
	public void graphicsEraseBlendFlipAndScaleParts() {
		Image img = Image.createImage(100, 100, false);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 100);
		// In erase mode a fill clears pixels to alpha 0 instead of painting. After endEraceMode,
		// fills paint white again.
		g.startEraceMode();
		g.fillRect(0, 0, 10, 10);
		g.endEraceMode();
		g.fillRect(10, 0, 10, 10);
		Bitmap b = img.getBitmap();
		assertEquals("erased", 0, Color.alpha(b.getPixel(5, 5)));
		assertEquals(Color.WHITE, b.getPixel(15, 5));

		Image quarters = quarters();
		// The red quarter is drawn at half alpha over white. Red stays 255, while green and blue
		// become about 255 × (1 − 128/255) ≈ 127.
		quarters.setAlpha(128);
		g.drawImage(quarters, 20, 0);
		quarters.setAlpha(255);
		int blended = b.getPixel(25, 5);
		assertEquals(255, Color.red(blended));
		assertEquals(127, Color.green(blended), 1);
		assertEquals(127, Color.blue(blended), 1);

		// Flip mode 3 mirrors both axes. (55, 5) then shows the black bottom-right quarter and
		// (65, 15) the red top-left one.
		g.setFlipMode(3);
		g.drawImage(quarters, 50, 0);
		g.setFlipMode(0);
		assertEquals(Color.BLACK, b.getPixel(55, 5));
		assertEquals(Color.RED, b.getPixel(65, 15));

		// The 10×10 green source square at (10, 0) is scaled to 40×40 at (0, 50), covering x 0 to
		// 40 and y 50 to 90. So (35, 85) is green and (45, 85) is still white.
		g.drawScaledImage(quarters, 0, 50, 40, 40, 10, 0, 10, 10);
		assertEquals(Color.GREEN, b.getPixel(35, 85));
		assertEquals(Color.WHITE, b.getPixel(45, 85));
	}

	/**
	 * True if any pixel in the rectangle has alpha above 0. It relies on the fresh image being
	 * transparent where nothing was drawn.
	 */
	private static boolean inked(Bitmap b, int x, int y, int w, int h) {
		for (int i = x; i < x + w; ++i) {
			for (int j = y; j < y + h; ++j) {
				if (Color.alpha(b.getPixel(i, j)) > 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static Bitmap text(String text, int x, int align, int rows, int cols) {
		Image img = Image.createImage(300, 100, false);
		Graphics g = img.getGraphics();
		g.setFont(Font.getFont(Font.FACE_MONOSPACE | Font.STYLE_PLAIN | Font.SIZE_TINY));
		g.setColor(Color.BLACK);
		// Text is drawn at y 0 with a row height of 30, so row n lies between y 30n and y 30n +
		// 30.
		g.drawText(text, x, 0, align, rows, cols, 30);
		return img.getBitmap();
	}

	@Test
	public void textWrapsAtItsColumnsUpToItsRowsAlignedAndInTheLanguage() {
		// Twelve M's at 4 columns by 2 rows: two rows fill x 0 to 100, and the other four M's are
		// dropped rather than drawn on a third row.
		Bitmap wrapped = text("MMMMMMMMMMMM", 0, 0, 2, 4);
		assertTrue(inked(wrapped, 0, 0, 100, 30));
		assertTrue(inked(wrapped, 0, 30, 100, 30));
		assertFalse("two rows", inked(wrapped, 0, 60, 300, 40));
		assertFalse("four columns", inked(wrapped, 100, 0, 200, 100));

		// Align 2 ends the text at x 150 and align 1 centres it on x 150.
		Bitmap right = text("MMMM", 150, 2, 1, 10);
		assertTrue(inked(right, 0, 0, 150, 30));
		assertFalse(inked(right, 151, 0, 149, 100));
		Bitmap centre = text("MMMM", 150, 1, 1, 10);
		assertTrue(inked(centre, 100, 0, 50, 30) && inked(centre, 150, 0, 50, 30));

		// Under a non-Japanese locale the Japanese part is skipped, so the pixels match drawing
		// "B" alone.
		assertTrue(text("\u3042;B", 0, 0, 1, 10).sameAs(text("B", 0, 0, 1, 10)));
		assertTrue("a line break", inked(text("A\nB", 0, 0, 2, 10), 0, 30, 100, 30));
	}
}
