/*
 * Shared constants: server response keys, server base URLs, local storage folders, and the short
 * string codes used for statuses, notifications, tasks and activity types. The API, help and
 * description URLs are static fields derived from getAppUrl at class load; setAppUrl changes the
 * override and recomputes all five, while getStaticUrl is read fresh on each call. Any copy taken
 * of URL earlier keeps its old value after setAppUrl.
 */
package com.lanvevo.meijia.utils;

import android.os.Environment;

/**
 * 常量
 * 
 */
public class Constants {

	/**
	 * 数据格式0
	 */
	public final static int INO = 0;
	/**
	 * 数据格式1
	 */
	public final static int IYES = 1;
	/**
	 * 数据格式n
	 */
	public final static String NO = "n";
	/**
	 * 数据格式y
	 */
	public final static String YES = "y";

	/**
	 * 家庭成员状态
	 */
	public static class FamilyMemberStatus {
		// 确认
		public final static String ACTIVE = "A";
		// 等待
		public final static String WAIT = "W";
		// 取消
		public final static String INACTIVE = "I";
	}

	/**
	 * 服务器常量
	 */
	public final static String RESPONSE_DATA_NAME = "data";
	public final static String RESPONSE_STATUS_NAME = "status";
	public final static String RESPONSE_OK = "ok";
	public final static String RESPONSE_ERROR = "error";
	public final static String RESPONSE_ERROR_CODE = "code";
	 
	/**
	 * With PORT and PROTOCAL_HTTP this forms the default base URL, used whenever no override is
	 * set.
	 */
	public final  static String DOMAIN = "family-album.example";
	public final  static String PORT = "80";
	public final static String PROTOCAL_HTTP = "http";
	public final static String API_CONTEXT = "/meijia/api/v1";
	public final static String API_CONTEXT_V2 = "/meijia/api/v2";
	public final static String API_CONTEXT_V3 = "/meijia/api/v3";
	/**
	 * Override for the server base URL; null until setAppUrl is called.
	 */
	private static String appUrl=null;
	/**
	 * Falls back to the default whenever StringUtils.isEmpty reports the override empty, so
	 * setAppUrl with null or an empty string restores the default URLs.
	 */
	public static  String getAppUrl() {
		if(!StringUtils.isEmpty(appUrl))
			return appUrl;
		else
			return PROTOCAL_HTTP + "://" + DOMAIN + ":" + PORT;
	}
	/**
	 * Use this rather than assigning appUrl alone, because the URL fields below are recomputed
	 * only here; URL_V2, for instance, becomes the new base followed by API_CONTEXT_V2.
	 */
	public static void setAppUrl(String appUrl) {
		Constants.appUrl = appUrl;
		URL = getAppUrl() + API_CONTEXT;
		URL_V2 = getAppUrl() + API_CONTEXT_V2;
		URL_V3 = getAppUrl() + API_CONTEXT_V3;
		HELP_URL = getAppUrl() + "/help.html";
		MARRY_DESC_URL = getAppUrl() + "/html/marriedDesc.html";
	}
	
	private static String staticUrl=null;
	/**
	 * Nothing is derived from staticUrl, so a value set through setStaticUrl takes effect on the
	 * next call.
	 */
	public static String getStaticUrl() {
		if(!StringUtils.isEmpty(staticUrl))
			return staticUrl;
		else
			return "https://photo-bucket.example/";
	}
	public static void setStaticUrl(String staticUrl) {
		Constants.staticUrl = staticUrl;
	}
	/**
	 * Initialised after appUrl's own initialiser, so at class load these use the default base URL.
	 */
	public static String URL = getAppUrl() +API_CONTEXT;
	public static String URL_V2 = getAppUrl() +API_CONTEXT_V2;
	public static String URL_V3 = getAppUrl() +API_CONTEXT_V3;
	public static String HELP_URL=getAppUrl() + "/help.html";
	public static String MARRY_DESC_URL=getAppUrl() + "/html/marriedDesc.html";

	/**
	 * 文件常量
	 * 
	 */
	public static class MeijiaFiles {
		/**
		 * Resolved from the external storage root once, when MeijiaFiles is first used; the
		 * folders below are concatenated from it at that moment, so reassigning MEIJIA_DIR later
		 * does not move them.
		 */
		public static String MEIJIA_DIR = Environment
				.getExternalStorageDirectory() + "/.lanvevo/";

		public static String MEIJIA_VOICE_DIR = MEIJIA_DIR + "voice/";

		public static String MEIJIA_VIDEO_DIR = MEIJIA_DIR + "video/";

		public static String MEIJIA_PHOTO_DIR = MEIJIA_DIR + "photo/";
		
		public static String MEIJIA_THUMBNAUL_DIR = MEIJIA_DIR + "thumbnaul/";

		public static String MEIJIA_PHOTO_TMP_DIR = MEIJIA_DIR + "tmp/";
		
		public static String MEIJIA_PHOTO_TMP_FILE = MEIJIA_DIR + "tmp.jpg";

		public static final int ICON_SIZE = 96;

	}

	/**
	 * 默认选择图片数量
	 */
	public static final int SELECT_IMAGE_MAXNUM = 9;

	/**
	 * 通知类型
	 * 
	 */
	public static class NotifyType {
		/**
		 * 创建活动
		 */
		public static final String ACTIVITY_CREATE = "0";
		/**
		 * 添加好友
		 */
		public static final String FRIEND_REQUEST_ADD = "b";
		/**
		 * 接受添加好友
		 */
		public static final String FRIEND_REQUEST_ACCEPT = "c";
		/**
		 * 拒绝添加好友
		 */
		public static final String FRIEND_REQUEST_REJECT = "d";
		/**
		 * 取消好友
		 */
		public static final String FRIEND_CANCEL = "g";
		/**
		 * 好友推荐
		 */
		public static final String FRIEND_SUGGEST = "f";

		/**
		 * 活动评论
		 */
		public static final String ACTIVITY_COMMENT = "a";
	}

	public static class NotifyCategory {
		/**
		 * 动态
		 */
		public static final String DYNAMIC = "1";
		/**
		 * 待处理
		 */
		public static final String WAIT_PROCESS = "2";
	}

	/**
	 * 待办任务类型
	 * 
	 */
	public static class DoTaskType {

		/**
		 * 添加子女
		 */
		public static final String ADD_CHILD = "1";
		/**
		 * 添加丈夫
		 */
		public static final String ADD_HUSBAND = "2";
		/**
		 * 添加妻子
		 */
		public static final String ADD_WIFE = "3";

		/**
		 * 未读消息
		 */
		public static final String UNREAD_MESSAGES = "4";
	}

	/**
	 * 文件内容类型
	 * 
	 * 
	 */
	public static class FileType {

		/**
		 * 语音
		 */
		public static final int VOICE = 1;

		/**
		 * 视频
		 */
		public static final int VIDEO = 2;

		/**
		 * 照片
		 */
		public static final int PHOTO = 3;

		/**
		 * 位置
		 */
		public static final int LOCATION = 4;
	}

	/**
	 * Shares the codes "A" and "W" with FamilyMemberStatus, so a status string alone does not tell
	 * which set it belongs to.
	 */
	public static class FriendStatus {
		// 确认
		public final static String ACTIVE = "A";
		// 等待
		public final static String WAIT = "W";
		// 拒绝
		public final static String REJECT = "R";
	}

	/**
	 * 列表记录数
	 */
	public final static int LIST_SIZE = 20;

	/**
	 * 活动类型
	 */
	public static class ActivityType {
		/**
		 * 用户创建
		 */
		public final static String SYS_CREATE_USER = "b";
		/**
		 * 创建家庭
		 */
		public final static String SYS_CREATE_FAMILY = "a";
		/**
		 * 创建好友
		 */
		public final static String SYS_CREATE_FRIEND = "c";
		
		/**
		 * 修改家庭图片
		 */
		public final static String SYS_MODIFY_FAMILY_PIC = "d";
		
		/**
		 * 修改用户图片
		 */
		public final static String SYS_MODIFY_USER_PIC = "e";

		/**
		 * 用户发现(照片)
		 */
		public final static String USER_PHOTO = "0";

		/**
		 * 用户发现(视频)
		 */
		public final static String USER_VIDEO = "1";

	}

	/**
	 * 图片尺寸压缩
	 * 
	 */
	public static class ImageQuality {
		/**
		 * 低级图片像素
		 */
		public final static int LOW_QUALITY = 480;
		/**
		 * 中级图片像素
		 */
		public final static int MEDIUM_QUALITY = 800;
		/**
		 * 高级图片像素
		 */
		public final static int HIGH_QUALITY = 1024;
	}

	/**
	 * qq登录常数
	 */
	public final static String QQ_OPEN_APP_ID = "YOUR_QQ_APP_ID";
	public final static String QQ_OPEN_CALLBACK = "auth://tauth.qq.com/";
	/**
	 * One comma-separated scope string with no spaces, built by concatenation.
	 */
	public final static String QQ_OPEN_SCOPE = "get_user_info,get_simple_userinfo,"
			+ "get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,"
			+ "get_intimate_friends_weibo,match_nick_tips_weibo";

	/**
	 * weibo登录常数
	 */
	public final static String WEIBO_CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	/**
	 * Fixed from DOMAIN at class load; setAppUrl does not change it.
	 */
	public final static String WEIBO_REDIRECT_URL = "http://"+DOMAIN;
	
	/**
	 * activity 传递参数
	 */
	
	public final static String ACT_ID="ACT_ID";
	public final static String ACT_OBJ="ACT_OBJ";
	/**
	 * 列表加载的图片尺寸
	 */
	public final static String IMAGE_THUMB_USER="s120";
	public final static String IMAGE_THUMB_ACT="s200";
	public final static String IMAGE_THUMB_FAMILY="s700";
	
	public static enum CpType{
		notification,activity
	}
	public final static int CODE_SYSTEM_ERROR=1000;
	
	public final static int FLAG_UP = 0;
	public final static int FLAG_DOWN = 1;
	public static enum AuthType{
		WEIBO,QQ
	}
}
