/*
 * Immutable pairing of a multipart field name with the file sent under it.
 */
package com.lanvevo.meijia.utils.http;

import java.io.File;

/**
 * multipart 请求中的文件参数
 */
public class NameFilePair {

	private final String name;

	private final File file;

	public NameFilePair(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}
}
