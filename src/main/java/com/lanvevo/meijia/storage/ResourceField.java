/*
 * Column list for resource rows; Table uses each constant's enum name as the column name and its
 * constructor string, TEXT by default, as the SQLite type.
 */
package com.lanvevo.meijia.storage;

public enum ResourceField implements Field {
	id("TEXT primary key not null"),
	activityid,
	userid,
	familyid,
	fileSize("INTEGER"),
	fileType,
	createtime("INTEGER"), // TODO 是否有必要使用本地创建时间？
	modifytime("INTEGER");

	private String dbtype;

	private ResourceField() {
		this("TEXT");
	}	
	
	private ResourceField(String dbtype) {
		this.dbtype = dbtype;
	}

	@Override
	public int index() {
		return 0;
	}

	@Override
	public String type() {
		return this.dbtype;
	}
	
}
