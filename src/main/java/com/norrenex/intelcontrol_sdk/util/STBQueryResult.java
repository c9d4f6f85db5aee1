/*
 * Holds the outcome of a bound-STB query: a BindResult with code and description, plus a list of
 * strings for the STBs found; either field stays null if never set.
 */
package com.norrenex.intelcontrol_sdk.util;

import java.util.ArrayList;

public class STBQueryResult {
	private BindResult result;
	private ArrayList<String> stbList;

	public BindResult getResult() {
		return result;
	}

	public void setResult(BindResult result) {
		this.result = result;
	}

	public ArrayList<String> getStbList() {
		return stbList;
	}

	public void setStbList(ArrayList<String> stbList) {
		this.stbList = stbList;
	}

}
