/*
 * Fixed integer request codes, each distinct, for telling apart the results of the capture, photo
 * pick, crop and binding screens.
 */
package com.lanvevo.meijia.utils;

public class RequestCode {
    public static final int REQUEST_IMAGE_CAPTURE = 10001; //拍照
    public static final int REQUEST_PHOTO_LIBRARY = 10002; //选择照片
    public static final int REQUEST_CODE_IMAGE_CROP = 10003;
    public static final int REQUEST_CODE_BIND_MOBILE = 10005;
    public static final int REQUEST_CODE_BIND_EMAIL = 10006;
    public static final int REQUEST_CODE_BIND_PWD = 10007;
}
