/*
 * Base class giving every detail entry a type string; the three constants name the possible entry
 * kinds.
 */
package com.lanvevo.meijia.model;

public class ActDetailInfo {
	
	public final static String TAG_RESOURCE = "recource";
	public final static String TAG_COMMENT = "comment";
	public final static String TAG_HEADER = "header";
	
	public String type;
}
