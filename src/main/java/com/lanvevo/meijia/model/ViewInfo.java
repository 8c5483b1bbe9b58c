/*
 * Holds two public strings, an avatar and a picture path.
 */
package com.lanvevo.meijia.model;

public class ViewInfo {

    public String avatar;

    public String userPicPath;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
