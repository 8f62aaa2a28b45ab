/*
 * Pooled Variable that reads and writes one element of an int, String or boolean array. Each
 * getInstance reuses a stocked instance when there is one and binds exactly one array and an
 * index, and free returns the instance to the shared stock. An instance must not be used after
 * free, because the next getInstance rebinds it.
 */
package jp.dorrevex.escape.catcafe;

import java.util.ArrayList;

/**
 * int,String,boolean配列の要素を変数として扱うやつ
 *
 */
public class BeanField extends Variable {

	/** 再利用するインスタンスのストック */
	static private final ArrayList<BeanField> stock = new ArrayList<BeanField>();
	
	private String[] texts;
	private int[] nums;
	private boolean[] bools;
	private int index;
	
	private BeanField(){
		super("",false,false);
	}
	
	/**
	 * Neither the array nor the index is checked here; a bad index fails on the first getValue or
	 * setValue.
	 */
	static public BeanField getInstance(int[] nums,int index){
		BeanField f;
		if(stock.size() == 0){
			f = new BeanField();
		}else{
			f = stock.get(0);
			stock.remove(0);
		}
		f.nums = nums;
		f.texts = null;
		f.bools = null;
		f.index = index;
		return f;
	}
	
	static public BeanField getInstance(String[] texts,int index){
		BeanField f;
		if(stock.size() == 0){
			f = new BeanField();
		}else{
			f = stock.get(0);
			stock.remove(0);
		}
		f.nums = null;
		f.texts = texts;
		f.bools = null;
		f.index = index;
		return f;
	}
	
	static public BeanField getInstance(boolean[] bools,int index){
		BeanField f;
		if(stock.size() == 0){
			f = new BeanField();
		}else{
			f = stock.get(0);
			stock.remove(0);
		}
		f.nums = null;
		f.texts = null;
		f.bools = bools;
		f.index = index;
		return f;
	}
	
	public Object getValue() {
		if(nums != null){
			return nums[index];
		}
		if(texts != null){
			return texts[index];
		}
		if(bools != null){
			return bools[index];
		}
		return null;
	}
	
	/**
	 * The value's type must match the bound array. For example, an Integer on a String-backed
	 * field writes to nums, which is null. Values of any other type are ignored.
	 */
	public void setValue(Object value) {
		if(value instanceof Integer){
			setValue(((Integer)value).intValue());
		}
		if(value instanceof String){
			setValue((String)value);
		}
		if(value instanceof Boolean){
			setValue(((Boolean)value).booleanValue());
		}
	}
	
	public void setValue(int value){
		nums[index] = value;
	}
	
	public void setValue(String value){
		texts[index] = value;
	}
	
	public void setValue(boolean value){
		bools[index] = value;
	}
	
	/**
	 * ストックに戻す
	 */
	public void free() {
		// The arrays are kept until the instance is rebound, and an instance freed twice is
		// stocked twice.
		stock.add(this);
	}
	
}
