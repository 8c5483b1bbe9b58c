/*
 * Plain holder for one comment, filled field by field through the setters. userPicPath has no
 * setter and is set by direct assignment, kept apart from the server's fields.
 */
package com.lanvevo.meijia.model;

import java.util.Date;

/**
 * 活动评论
 */
public class CommentInfo {

	public String id;

	public String content;

	public String name;

	public String avatar;

	/**
	 * 不从服务器读取, 由 avatar 得到的本地头像路径
	 */
	public String userPicPath;

	public Date createTime;

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
