/*
 * Builds the binary game data that the tests serve as assets. An instance is a chained byte
 * writer. The static methods build, from the top down, whole .dat files, their scenes, layers,
 * keys and drawable items, and the tagged byte code of script expressions and statements. Each
 * returns a finished array that callers nest inside larger ones. Multi-byte numbers are
 * little-endian, strings are Shift-JIS ended by a 0 byte, and lists start with a one-byte count.
 */
package jp.dorrevex.escape.catcafe;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Writes the bytes Canvas.initialize reads (global, parts, button, mc, view and dialog .dat) and
 * the scripts' byte code.
 */
public class Dat {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public Dat b(int... values) {
		for (int v : values) {
			// ByteArrayOutputStream.write keeps only the low 8 bits, so 256 is written as 0 and -1
			// as 0xFF.
			out.write(v);
		}
		return this;
	}

	/** Shift-JIS text ended by a 0 byte. */
	public Dat s(String text) {
		return add(text.getBytes(Charset.forName("Shift_JIS"))).b(0);
	}

	/** A 16-bit magnitude and a sign byte. */
	public Dat n(int v) {
		// e.g. n(-300) writes 0x2C, 0x01, 0xFF and n(0) writes 0, 0, 0; magnitudes above 65535
		// lose their high bits.
		return u16(Math.abs(v)).b(v > 0 ? 1 : v < 0 ? 0xFF : 0);
	}

	public Dat u16(int v) {
		// Low byte first: 300 gives 0x2C, 0x01.
		return b(v & 0xFF, (v >> 8) & 0xFF);
	}

	public Dat add(byte[]... parts) {
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return this;
	}

	/** A count byte, then the parts. */
	public Dat list(byte[]... parts) {
		// More than 255 parts would wrap the count byte.
		return b(parts.length).add(parts);
	}

	public byte[] get() {
		return out.toByteArray();
	}

	// ---- files

	/** global.dat: variables (each with its save byte) and the start, resume, pause, end and press-function scripts. */
	public static byte[] global(byte[][] variables, byte[]... scripts) {
		// The 5 is the script count; scripts not passed are written as empty, with length 0.
		Dat d = new Dat().list(variables).b(5);
		for (int i = 0; i < 5; ++i) {
			byte[] script = i < scripts.length ? scripts[i] : new byte[0];
			d.u16(script.length).add(script);
		}
		return d.get();
	}

	public static byte[] saved(byte[] variable) {
		return new Dat().add(variable).b(1).get();
	}

	public static byte[] unsaved(byte[] variable) {
		return new Dat().add(variable).b(0).get();
	}

	public static byte[] intVar(String name, int value, int max, int min) {
		return new Dat().b(0).s(name).n(value).n(max).n(min).get();
	}

	public static byte[] strVar(String name, String value, int max) {
		return new Dat().b(1).s(name).s(value).n(max).get();
	}

	public static byte[] boolVar(String name, boolean value) {
		return new Dat().b(2).s(name).b(value ? 1 : 0).get();
	}

	/** A view, MC or dialog: its variables, scenes and layers. */
	public static byte[] object(String name, byte[][] variables, byte[][] scenes, byte[]... layers) {
		return new Dat().s(name).list(variables).list(scenes).list(layers).get();
	}

	/** A scene with its scripts given as event number, script pairs. */
	public static byte[] scene(int start, int end, String name, boolean loop, int ad, Object... events) {
		// Ten event slots, all empty by default. events pairs an Integer event number from 0 to 9
		// with its script, and a later pair for the same number replaces an earlier one.
		byte[][] scripts = new byte[10][0];
		for (int i = 0; i < events.length; i += 2) {
			scripts[(Integer) events[i]] = (byte[]) events[i + 1];
		}
		// Header: start and end frame, name, loop flag, the ad byte and the script count 10.
		Dat d = new Dat().b(start, end).s(name).b(loop ? 1 : 0, ad, 10);
		for (byte[] script : scripts) {
			d.u16(script.length).add(script);
		}
		return d.get();
	}

	public static byte[] layer(byte[]... keys) {
		return new Dat().list(keys).get();
	}

	public static byte[] key(int start, int end, boolean motion, byte[][] items, byte[]... hits) {
		return new Dat().b(start, end, motion ? 1 : 0).list(items).list(hits).get();
	}

	public static byte[][] items(byte[]... items) {
		return items;
	}

	public static byte[] button(byte[][] base, byte[][] select, byte[][] press, byte[][] hits) {
		return new Dat().list(base).list(select).list(press).list(hits).get();
	}

	public static byte[] part(int src, int x, int y, int w, int h) {
		return new Dat().b(src).u16(x).u16(y).u16(w).u16(h).get();
	}

	// ---- items

	private static Dat item(int type, String name, int x, int y) {
		// Common item header: type, name, signed x and y, then a byte 1.
		return new Dat().b(type).s(name).n(x).n(y).b(1);
	}

	public static byte[] image(String name, int x, int y, int src, int flip, int alpha, int scale) {
		return item(0, name, x, y).b(src, flip, alpha).u16(scale).get();
	}

	public static byte[] parts(String name, int x, int y, int part, int flip, int alpha, int scale) {
		return item(1, name, x, y).b(part, flip, alpha).u16(scale).get();
	}

	public static byte[] frame(String name, int x, int y, int src, int w, int h, int alpha) {
		return item(2, name, x, y).b(src).u16(w).u16(h).b(alpha).get();
	}

	public static byte[] text(String name, int x, int y, String text, int align, int rgb, int rows, int cols, int lineHeight) {
		// Shifts bind before &, so rgb >> 16 & 0xFF is the red byte; e.g. 0x6b4226 gives 0x6b,
		// 0x42, 0x26.
		return item(3, name, x, y).s(text).b(align, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, rows, cols, lineHeight).get();
	}

	public static byte[] line(String name, int x, int y, int x2, int y2, int rgb) {
		return item(4, name, x, y).n(x2).n(y2).b(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF).get();
	}

	public static byte[] rect(String name, int x, int y, int w, int h, int fill, int border, int alpha, boolean isFill, boolean isBorder) {
		return item(5, name, x, y).u16(w).u16(h).b(fill >> 16 & 0xFF, fill >> 8 & 0xFF, fill & 0xFF, border >> 16 & 0xFF, border >> 8 & 0xFF, border & 0xFF, alpha, isFill ? 1 : 0, isBorder ? 1 : 0).get();
	}

	public static byte[] fill(String name, int x, int y, int w, int h, int rgb) {
		return rect(name, x, y, w, h, rgb, 0, 255, true, false);
	}

	public static byte[] mc(String name, int x, int y, int src, int scene) {
		return item(6, name, x, y).b(src, scene).get();
	}

	public static byte[] button(String name, int x, int y, int src, String group, boolean select) {
		return item(7, name, x, y).b(src).s(group).b(select ? 1 : 0).get();
	}

	public static byte[] hitRect(String name, int x, int y, int w, int h) {
		return item(8, name, x, y).u16(w).u16(h).get();
	}

	public static byte[] hitCircle(String name, int x, int y, int w) {
		return item(9, name, x, y).u16(w).get();
	}

	// ---- script code

	public static byte[] cat(byte[]... parts) {
		return new Dat().add(parts).get();
	}

	public static byte[] str(String text) {
		return new Dat().b(Canvas.STRING_START).s(text).get();
	}

	public static byte[] num(int v) {
		// A tag byte, then the 32-bit value low byte first; >>> 24 takes the top byte without
		// sign, so -1 writes four 0xFF bytes.
		return new Dat().b(Canvas.NUMBER_START, v & 0xFF, v >> 8 & 0xFF, v >> 16 & 0xFF, v >>> 24).get();
	}

	public static byte[] bool(boolean v) {
		return new Dat().b(Canvas.BOOLEAN_START, v ? 1 : 0).get();
	}

	public static byte[] sum(char op, byte[] a, byte[] b) {
		// The operator is written as its index in Canvas.SUMTYPE; an operator not found gives -1,
		// which is written as 0xFF.
		return new Dat().b(Canvas.SUM_START, new String(Canvas.SUMTYPE).indexOf(op)).add(a, b).get();
	}

	public static byte[] join(byte[] a, byte[] b) {
		return new Dat().b(Canvas.STRING_JOIN_START).add(a, b).get();
	}

	public static byte[] global(String name) {
		return new Dat().b(Canvas.VARIABLE_GLOBAL_START).s(name).get();
	}

	public static byte[] priv(String name) {
		return new Dat().b(Canvas.VARIABLE_PRIVATE_START).s(name).get();
	}

	/** Field x, y, visible or select of an item of the raising object. */
	public static byte[] bean(String field, String item) {
		return new Dat().b(Canvas.BEAN_FIELD_START).s(field).b(Canvas.BEAN_START).s(item).get();
	}

	public static byte[] cmp(String op, byte[] a, byte[] b) {
		// As in sum, an index into Canvas.COMPARETYPE; && and || are comparisons here too, each
		// taking two nested cmp results.
		return new Dat().b(Canvas.JOKEN_START, Arrays.asList(Canvas.COMPARETYPE).indexOf(op)).add(a, b).get();
	}

	public static byte[] set(byte[] variable, byte[] value) {
		return new Dat().b(Canvas.VALUE_SET_START).add(variable, value).get();
	}

	public static byte[] sys(int n, byte[]... args) {
		// Function number, counted argument list, then an empty target string.
		return new Dat().b(Canvas.FUNCTION_SYSTEM_START, n).list(args).add(str("")).get();
	}

	public static byte[] mcf(int n, String target, byte[]... args) {
		// Like sys, but with the MC's name as the target; the tests pass an empty name.
		return new Dat().b(Canvas.FUNCTION_MC_START, n).list(args).add(str(target)).get();
	}

	public static byte[] dialogf(int n) {
		// The 0 is an empty argument count, so no arguments are passed.
		return new Dat().b(Canvas.FUNCTION_DIALOG_START, n, 0).add(str("")).get();
	}

	public static byte[] trace(byte[] value) {
		// System function 34 puts its argument in the trace log that GameCase.traces reads.
		return sys(34, value);
	}

	public static byte[] trace(String text) {
		return trace(str(text));
	}

	private static byte[] block(int opcode, byte[] condition, byte[]... statements) {
		// Opcode, condition, then the statements between STMT_START and STMT_END; orElse writes no
		// condition bytes.
		return new Dat().b(opcode).add(condition).b(Canvas.STMT_START).add(statements).b(Canvas.STMT_END).get();
	}

	public static byte[] ifThen(byte[] condition, byte[]... statements) {
		return block(Canvas.IF_START, condition, statements);
	}

	public static byte[] elseIf(byte[] condition, byte[]... statements) {
		// elseIf and orElse are separate statements, placed right after their ifThen in the same
		// script.
		return block(Canvas.ELSEIF_START, condition, statements);
	}

	public static byte[] orElse(byte[]... statements) {
		return block(Canvas.ELSE_START, new byte[0], statements);
	}

	public static byte[] script(byte[]... statements) {
		// 0xFF ends a script's statement list.
		return new Dat().add(statements).b(0xFF).get();
	}
}
