/*
 * Keeps save slots as files named fileName + slot number + ".sp". Each file holds the values of
 * the variables flagged for saving, packed back to back in variable order. saveSlot turns the
 * flagged Variables into bytes, caches them in datas and records each field's offsets in
 * fieldIndexs; readSlot rebuilds that cache and those offsets by scanning a file. The load methods
 * find a field by name through getFieldIndex and read it at those offsets, and loadSlot pushes
 * every flagged field back into its Variable. The byte layout depends on the variables array
 * keeping the same order and save flags between saving and loading.
 */
package jp.dorrevex.escape.catcafe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataPool {
	/**
	 * The isSave flag of each variable selects which ones are stored, and their order fixes the
	 * field order inside a slot.
	 */
	private Variable[] variables;
	/**
	 * Holds names of saved variables only, packed from index 0; entries from fieldCount on stay
	 * null.
	 */
	private String[] fieldNames;
	private int[] fieldTypes;
	private int fieldCount;
	/**
	 * Per-slot cache of the file bytes; while an entry is null, that slot's offsets in fieldIndexs
	 * are not valid yet.
	 */
	private byte[][] datas;
	private String fileName;
	/**
	 * For each slot and saved field, [0] is the first byte and [1] the end: exclusive for strings
	 * and booleans, but the last byte (start + 3) for ints.
	 */
	private int[][][] fieldIndexs;

	/**
	 * num is the slot count, so every slot number passed later must be below it.
	 */
	public DataPool(int num, String fName, Variable[] mVariables) {
		fileName = fName;
		variables = mVariables;
		// save data
		datas = new byte[num][];
		fieldIndexs = new int[num][variables.length][2];
		fieldNames = new String[variables.length];
		fieldTypes = new int[variables.length];
		// fieldCount grows from 0, so fieldNames[k] is the k-th flagged variable, the same order
		// saveSlot writes and readSlot expects.
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].isSave()) {
				fieldNames[fieldCount] = variables[i].getName();
				fieldTypes[fieldCount] = variables[i].getType();
				fieldCount++;
			}
		}
	}

	public void dispose() {
		fileName = null;
		datas = null;
		variables = null;
		fieldNames = null;
		fieldTypes = null;
		fieldIndexs = null;
	}

	public boolean isEmptySlot(int slotNum) {
		File saveFile = new File(fileName + slotNum + ".sp");
		return !saveFile.exists();
	}

	/**
	 * The file is read only when nothing is cached, so a slot saved in this run loads from memory.
	 */
	public void loadSlot(int slotNum) {
		if (datas[slotNum] == null) {
			readSlot(slotNum);
		}
		// For a slot with no file each load method returns its default (0, "" or false), so every
		// saved variable is reset.
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].isSave()) {
				if (variables[i].getType() == Variable.INT) {
					variables[i].setValue(loadIntField(slotNum,
							variables[i].getName()));
				}
				if (variables[i].getType() == Variable.STRING) {
					variables[i].setValue(loadStringField(slotNum,
							variables[i].getName()));
				}
				if (variables[i].getType() == Variable.BOOLEAN) {
					variables[i].setValue(loadBooleanField(slotNum,
							variables[i].getName()));
				}
			}
		}
	}

	/**
	 * Builds the whole image in memory first; failures opening or writing the file are swallowed,
	 * and datas still holds the new bytes.
	 */
	public void saveSlot(int slotNum) {
		datas[slotNum] = null;
		int index = 0;
		int fieldIndex = 0;
		FileOutputStream fio = null;
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			for (int i = 0; i < variables.length; i++) {
				if (!variables[i].isSave()) {
					continue;
				}
				// int save
				if (variables[i].getType() == Variable.INT) {
					// Little-endian: 258 is written as 02 01 00 00.
					int value = ((Integer) variables[i].getValue()).intValue();
					out.write(value & 0xFF);
					out.write((value >> 8) & 0xFF);
					out.write((value >> 16) & 0xFF);
					out.write((value >> 24) & 0xFF);
					fieldIndexs[slotNum][fieldIndex][0] = index;
					fieldIndexs[slotNum][fieldIndex][1] = index + 3;
					index += 4;
				}
				// String save
				if (variables[i].getType() == Variable.STRING) {
					String value = (String) variables[i].getValue();
					byte[] save = null;
					try {
						// The trailing 0 written next is what readSlot uses to find the string's
						// end, and the stored end offset excludes it: "abc" gives bytes 61 62 63
						// 00, offsets [0,3], and index moves on by 4.
						save = value.getBytes("Shift-JIS");
					} catch (UnsupportedEncodingException e) {
						save = value.getBytes();
					}
					out.write(save);
					out.write(0);
					fieldIndexs[slotNum][fieldIndex][0] = index;
					fieldIndexs[slotNum][fieldIndex][1] = index + save.length;
					index += save.length + 1;

				}
				// Boolean save
				if (variables[i].getType() == Variable.BOOLEAN) {
					boolean value = ((Boolean) variables[i].getValue())
							.booleanValue();
					out.write(value ? 1 : 0);
					fieldIndexs[slotNum][fieldIndex][0] = index;
					fieldIndexs[slotNum][fieldIndex][1] = index + 1;
					index++;
				}
				// Advances only for saved variables, matching the numbering getFieldIndex returns.
				fieldIndex++;
			}
			datas[slotNum] = out.toByteArray();
			// write slot
			fio = new FileOutputStream(fileName + slotNum + ".sp");
			fio.write(datas[slotNum]);
			fio.flush();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		if (fio != null) {
			try {
				fio.close();
			} catch (IOException e) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	public void deleteSlot(int slotNum) {
		File saveFile = new File(fileName + slotNum + ".sp");
		saveFile.delete();
	}

	/**
	 * Copies raw file bytes; the target's cache is cleared after writing so its next load re-reads
	 * the file and rebuilds its offsets.
	 */
	public void copySlot(int fromSlot, int toSlot) {
		// A copy of a slot with no file leaves the target empty too.
		if (isEmptySlot(fromSlot)) {
			deleteSlot(toSlot);
			return;
		}
		if (datas[fromSlot] == null) {
			readSlot(fromSlot);
		}
		FileOutputStream fio = null;
		try {
			fio = new FileOutputStream(new File(fileName + toSlot + ".sp"));
			fio.write(datas[fromSlot]);
			datas[toSlot] = null;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		if (fio != null) {
			try {
				fio.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns "" when there is no file or the name is not a saved field; length is end minus
	 * start, so the 0 terminator is left out.
	 */
	public String loadStringField(int slotNum, String name) {
		if (isEmptySlot(slotNum)) {
			return "";
		}
		if (datas[slotNum] == null) {
			readSlot(slotNum);
		}
		String str = "";
		int index = getFieldIndex(name);
		if (index == -1) {
			return "";
		}
		try {
			str = new String(datas[slotNum],
					fieldIndexs[slotNum][index][0],
					fieldIndexs[slotNum][index][1] - fieldIndexs[slotNum][index][0], "Shift-JIS");
		} catch (UnsupportedEncodingException e) {
			str = new String(datas[slotNum],
					fieldIndexs[slotNum][index][0],
					fieldIndexs[slotNum][index][1] - fieldIndexs[slotNum][index][0]);
		}
		return str;
	}

	public int loadIntField(int slotNum, String name) {
		if (isEmptySlot(slotNum)) {
			return 0;
		}
		if (datas[slotNum] == null) {
			readSlot(slotNum);
		}
		int value = 0;
		int index = getFieldIndex(name);
		if (index == -1) {
			return 0;
		}
		// Reassembles the four little-endian bytes: 02 01 00 00 gives 2 + (1 << 8) = 258, and
		// shifting the top byte by 24 restores the sign.
		value += (datas[slotNum][fieldIndexs[slotNum][index][0]] & 0xFF);
		value += ((datas[slotNum][fieldIndexs[slotNum][index][0] + 1] & 0xFF) << 8);
		value += ((datas[slotNum][fieldIndexs[slotNum][index][0] + 2] & 0xFF) << 16);
		value += ((datas[slotNum][fieldIndexs[slotNum][index][0] + 3] & 0xFF) << 24);
		return value;
	}

	public boolean loadBooleanField(int slotNum, String name) {
		if (isEmptySlot(slotNum)) {
			return false;
		}
		if (datas[slotNum] == null) {
			readSlot(slotNum);
		}
		boolean value = false;
		int index = getFieldIndex(name);
		if (index == -1) {
			return false;
		}
		// Only a stored byte of exactly 1 reads as true.
		if (datas[slotNum][fieldIndexs[slotNum][index][0]] == 1) {
			value = true;
		}
		return value;
	}

	/**
	 * Linear search by name, returning the position among saved fields or -1.
	 */
	private int getFieldIndex(String name) {
		for (int i = 0; i < fieldCount; i++) {
			if (fieldNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads byte by byte, letting fieldTypes decide each field's width; num counts bytes taken by
	 * the current field and start is the absolute offset. On a missing file or read error datas
	 * keeps its earlier value.
	 */
	private void readSlot(int slotNum) {
		FileInputStream fi = null;
		ByteArrayOutputStream out = null;
		try {
			fi = new FileInputStream(new File(fileName + slotNum + ".sp"));
			out = new ByteArrayOutputStream();
			int num = 0;
			int start = 0;
			int ret;
			int fieldIndex = 0;
			// rebuild field offsets: null-terminated String, 4-byte int, 1-byte boolean
			while ((ret = fi.read()) != -1) {
				out.write(ret);
				if (fieldTypes[fieldIndex] == Variable.STRING) {
					if (num == 0) {
						fieldIndexs[slotNum][fieldIndex][0] = start;
					}
					// A 0 byte closes the string with that byte's offset as exclusive end, so
					// "abc" gets [0,3] as saveSlot recorded.
					if (ret == 0) {
						fieldIndexs[slotNum][fieldIndex][1] = start;
						fieldIndex++;
						num = 0;
					} else {
						num++;
					}
				} else if (fieldTypes[fieldIndex] == Variable.INT) {
					if (num == 0) {
						fieldIndexs[slotNum][fieldIndex][0] = start;
					}
					// The fourth byte of an int closes it with end at that byte, i.e. first + 3,
					// matching saveSlot.
					if (num == 3) {
						fieldIndexs[slotNum][fieldIndex][1] = start;
						fieldIndex++;
						num = 0;
					} else {
						num++;
					}
				} else if (fieldTypes[fieldIndex] == Variable.BOOLEAN) {
					fieldIndexs[slotNum][fieldIndex][0] = start;
					fieldIndexs[slotNum][fieldIndex][1] = start + 1;
					fieldIndex++;
				}
				start++;
			}
			datas[slotNum] = out.toByteArray();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		if (fi != null) {
			try {
				fi.close();
			} catch (IOException e) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
