/*
 * One page of notifications. The list starts empty and getNotifyList returns it live, so the
 * parser adds rows straight into it; hasMore stays false until set.
 */
package com.lanvevo.meijia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表的一页
 */
public class NotificationListResult {

	private List<NotificationWrapper> notifyList = new ArrayList<NotificationWrapper>();

	private boolean hasMore;

	public List<NotificationWrapper> getNotifyList() {
		return notifyList;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
}
