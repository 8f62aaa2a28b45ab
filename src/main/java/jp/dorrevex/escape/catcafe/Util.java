/*
 * Helpers for a string's byte length in Shift-JIS, with the default charset as fallback, and the
 * distance between two points.
 */
package jp.dorrevex.escape.catcafe;

import java.io.UnsupportedEncodingException;

public class Util {

	public static int getStrBytes(String str) {
		int ret = 0;
		try {
			ret = str.getBytes("Shift-JIS").length;
		} catch (UnsupportedEncodingException e) {
			ret = str.getBytes().length;
		}
		return ret;
	}

	public static double getRange(int x1, int y1, int x2, int y2) {
		return Math.sqrt((y1 - y2) * (y1 - y2) + (x1 - x2) * (x1 - x2)); 
	}

}
