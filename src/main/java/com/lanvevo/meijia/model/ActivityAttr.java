/*
 * Serializable record of every attribute of an activity, covering place, time, author, picture,
 * tags, counts and status flags.
 */
package com.lanvevo.meijia.model;

import java.io.Serializable;
import java.util.Date;

public class ActivityAttr implements Serializable{
	/**
	 * A fixed serial id keeps stored instances readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = -7818263432539275526L;
	public String id;
	public Double latitude;
	public Double longitude; 
	public String desc;
	public String scope;
	public Date occurTime; 
	public String address;
	public String userId; 
	public String resId;
	public String name; 
	public String picPath; 
	public String type;
	public String tag;  
	public String city; 
	public Date createTime;
	public String familyId; 
	public String status;
	public String deleted; 
	public int commCount;
	public String avatar;
	public int viewCount;
}
