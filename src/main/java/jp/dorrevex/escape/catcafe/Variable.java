/*
 * Holds one named game value of type int, string or boolean, with the kind chosen by the
 * constructor. setValue keeps it in range: ints are clamped to min and max, strings are cut to a
 * Shift-JIS byte limit, and null or a wrong type restores the default. isSave is only stored and
 * returned.
 */
package jp.dorrevex.escape.catcafe;

public class Variable {

	public static final int INT = 0;
	public static final int STRING = 1;
	public static final int BOOLEAN = 2;

	private String name;

	private Object value;
	private Object def;

	private int type;
	private int max;
	private int min;

	private boolean isSave;

	public Variable(String name, int defaultValue, int max, int min, boolean isSave) {
		type = INT;
		this.name = name;
		value = new Integer(defaultValue);
		def = value;
		this.max = max;
		this.min = min;
		this.isSave = isSave;
	}

	/**
	 * max is a Shift-JIS byte limit for setValue, with 0 meaning no limit; min stays 0.
	 */
	public Variable(String name, String defaultValue, int max, boolean isSave) {
		type = STRING;
		this.name = name;
		value = defaultValue;
		def = value;
		this.max = max;
		this.isSave = isSave;
	}

	public Variable(String name, boolean defaultValue, boolean isSave) {
		type = BOOLEAN;
		this.name = name;
		value = new Boolean(defaultValue);
		def = value;
		this.isSave = isSave;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {

		// Example with min 0 and max 10: 15 becomes 10 and -3 becomes 0. If min exceeds max, min
		// wins because it is checked second.
		if (type == INT) {
			if (value != null && value instanceof Integer) {
				int val = ((Integer) value).intValue();
				if (val > max) {
				  val = max;
				}
				if (val < min) {
				  val = min;
				}
				this.value = new Integer(val);
			} else {
				this.value = def;
			}
		}

		if (type == STRING) {
			if (value != null && value instanceof String) {
				String val = (String) value;
				if (max != 0) {
					// Drops the last character until the text fits. Example with max 4: "あいa" is 5
					// bytes in Shift-JIS and becomes "あい", which is 4.
					while (Util.getStrBytes(val) > max) {
						val = val.substring(0, val.length() - 1);
					}
				}
				this.value = val;
			} else {
				this.value = def;
			}
		}

		if (type == BOOLEAN) {
			if (value != null && value instanceof Boolean) {
				this.value = ((Boolean) value).booleanValue();
			} else {
				this.value = def;
			}
		}

	};

	public void setDefault() {
		value = def;
	}

	public boolean isSave() {
		return isSave;
	}

}
