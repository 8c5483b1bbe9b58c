/*
 * Describes a media-store album or a single photo in it. id is an int and stays 0 until set; path,
 * albumName and photoList stay null until their setters are called, so readers must allow for a
 * missing list.
 */
package com.lanvevo.meijia.model;

import java.util.List;

/**
 * 相册(或相册中的一张照片): id 为媒体库中的图片id
 */
public class PhotoAlbum {

	private int id;

	private String path;

	private String albumName;

	/**
	 * 每项为 "id&路径"
	 */
	private List<String> photoList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public List<String> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<String> photoList) {
		this.photoList = photoList;
	}
}
