/*
 * Keeps two parallel lists of named float values, such as accumulated times, addressed by the
 * index that addLogger returns. listNames and listValues produce matching comma-separated lines,
 * with each value printed to two decimals in the US locale.
 */
package com.talbemex.dms.internal.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoggingSet {
	private List<Float> mTimes;
	private List<String> mLabels;

	public LoggingSet(){
		mTimes = new ArrayList<>();
		mLabels = new ArrayList<>();
	}

	/**
	 * The id is the new entry's index, so ids run 0, 1, 2 in order of registration, and duplicate
	 * names get separate ids. An id outside that range makes the value methods throw.
	 */
	public int addLogger(String name){
		int output = mLabels.size();
		mLabels.add(output, name);
		mTimes.add(output, 0.0f);

		return output;
	}

	public String listNames(){
		StringBuilder accumulator = new StringBuilder();
		for (String str: mLabels){
			if ( accumulator.length() != 0 ){
				accumulator.append(",");
			}
			accumulator.append(str);
		}
		return accumulator.toString();
	}

	public String listValues(){
		StringBuilder accumulator = new StringBuilder();
		for (float value: mTimes){
			if ( accumulator.length() != 0 ){
				accumulator.append(",");
			}
			accumulator.append(String.format(Locale.US, "%.2f", value));
		}
		return accumulator.toString();
	}
	
	public void clearValue(int id){
		mTimes.set(id, 0.0f);
	}
	
	public void addToValue(int id, float increment){
		float currentVal = mTimes.get(id);
		mTimes.set(id, currentVal+=increment);
	}

	public void setValue(int id, float value){
		mTimes.set(id, value);
	}

	public float getValue(int id){
		return mTimes.get(id);
	}
	
}
