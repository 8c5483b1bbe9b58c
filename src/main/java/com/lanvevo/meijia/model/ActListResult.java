/*
 * Carries one page of activity rows, a flag for further pages and a time value; a new instance
 * starts with an empty list and no further pages.
 */
package com.lanvevo.meijia.model;

import java.util.ArrayList;
import java.util.List;

public class ActListResult {

	private List<ActivityWrapper> actList;
	private boolean hasMore;
	/**
	 * Stays 0 until setUpTime is called.
	 */
	private long upTime;
	
	public ActListResult() {
		this.actList = new ArrayList<ActivityWrapper>();
		this.hasMore = false;
	}

	public List<ActivityWrapper> getActList() {
		return actList;
	}

	public void setActList(List<ActivityWrapper> actList) {
		this.actList = actList;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public long getUpTime() {
		return upTime;
	}

	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}
}
