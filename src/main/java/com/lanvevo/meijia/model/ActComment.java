/*
 * Plain data holder for a comment entry, adding author, text, picture and time to the inherited
 * type.
 */
package com.lanvevo.meijia.model;

import java.util.Date;

public class ActComment extends ActDetailInfo{
	public String id;
	public String content;
	public String userId;
	public Date createTime;
	public String familyId;
	public String refId;
	public String avatar;
	public String userPicPath;
	public String name;
}
