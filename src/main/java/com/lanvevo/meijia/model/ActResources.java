/*
 * Detail entry that adds only a resource id to the inherited type.
 */
package com.lanvevo.meijia.model;

public class ActResources extends ActDetailInfo{
	public String resId;
}
