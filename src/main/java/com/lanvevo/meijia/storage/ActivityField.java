/*
 * Lists the columns of the activity table: each constant's built-in enum name() serves as the
 * column name that Field requires, and its constructor string is the SQLite type clause that
 * Table.sql2Create writes after it, with TEXT when none is given.
 */
package com.lanvevo.meijia.storage;

public enum ActivityField implements Field {
	id("TEXT primary key not null"),
	type,
	desc,
	tag,
	longitude("REAL"),
	latitude("REAL"),
	address,
	city,
	userid,
	familyid,
	commcount("INTEGER"),
	viewcount("INTEGER default 0 "),
	avatar,
	/**
	 * 转发的活动ID
	 */
	refid,
	name,
	/**
	 * 资源ID，第一张图片的资源ID，默认头图
	 */
	resid,
	
	/**
	 * 可见范围，0私密/1包括家人和亲友/2公开
	 */
	scope("INTEGER default 1"),
	
	status("TEXT default 0"), 
	occurtime("INTEGER"),
	createtime("INTEGER"), // TODO 是否有必要使用本地创建时间？
	modifydate("INTEGER");

	private String dbtype;

	private ActivityField() {
		this("TEXT");
	}	
	
	private ActivityField(String dbtype) {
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
