/*
 * Simple holder for a cover path, family id and name, built either empty or in one call.
 */
package com.lanvevo.meijia.model;

public class Family {
	public String coverPath;
	public String familyId;
	public String name;
	public Family(String coverPath, String familyId, String name) {
		super();
		this.coverPath = coverPath;
		this.familyId = familyId;
		this.name = name;
	}
	public Family() {
		super();
	}
	
}
