/*
 * Plain data holder for the heading entry of an activity detail, with description, time, author,
 * resource and place.
 */
package com.lanvevo.meijia.model;

import java.util.Date;

public class ActHeader extends ActDetailInfo{
	public String id;
	public String desc;
	public Date occurTime;
	public String userId;
	public String name;
	public String resId;
	public String picPath;
	public String tag;
	public String city;
	public String address;
	
}
