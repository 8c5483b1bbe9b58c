/*
 * Column list for user rows; Table uses each constant's enum name as the column name and its
 * constructor string, TEXT by default, as the SQLite type.
 */
package com.lanvevo.meijia.storage;

public enum UserField implements Field {
	id("TEXT primary key not null"),
	familyid,
	username,
	nickname,
	picture,
	picmodifytime("INTEGER"),
	createtime("INTEGER"), // TODO 是否有必要使用本地创建时间？
	modifytime("INTEGER");

	private String dbtype;

	private UserField() {
		this("TEXT");
	}	
	
	private UserField(String dbtype) {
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
