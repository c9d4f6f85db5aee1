/*
 * Authorization holds only after setSDKID receives exactly the USERID string; until then UserRID
 * is null and isAuthorized returns false.
 */
package com.norrenex.intelcontrol_sdk.util;

public class SDKConfig {
	private final static String USERID = "YOUR_SDK_ID";// 自应用ID
	private static String UserRID;

	
		
	public static void setSDKID(String appID)
	{
		UserRID = appID;
	}
	
	public static boolean isAuthorized()
	{
		return USERID.equals(UserRID);
	}
	
}
