/*
 * Holds one unsent post: its form and the picked image addresses. Both start as empty objects, and
 * getActivityForm hands back the live form, so callers fill or edit it in place rather than
 * setting a new one.
 */
package com.lanvevo.meijia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动草稿: 发布表单和选中的图片地址, 每个用户每个家庭一份
 */
public class ActDraft {

	public String id;

	private ActivityInfo.ActivityCreateForm activityForm = new ActivityInfo.ActivityCreateForm();

	private List<String> imageList = new ArrayList<String>();

	public ActivityInfo.ActivityCreateForm getActivityForm() {
		return activityForm;
	}

	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}
}
