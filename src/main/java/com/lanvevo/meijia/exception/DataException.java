/*
 * Defines an unchecked exception for data failures, along with integer error codes grouped by
 * range: 0 for success, 999 for session timeout, 1000–1010 for system and user errors, 1101–1102
 * for family, 1201–1207 for friend, and 1301 for a bad parameter value, plus the HTTP statuses 403
 * and 404.
 */
package com.lanvevo.meijia.exception;

/**
 * It extends RuntimeException, so callers need neither catch it nor declare it in a throws clause.
 */
public class DataException extends RuntimeException {
	public static final int EXCEPTION_CODE_FORBIDDEN = 403;

	public static final int EXCEPTION_CODE_RES_NOT_FOUND = 404;

	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;
	/**
	 * 系统共用错误
	 */
	public static final int SYSTEM_ERROR = 1000;
	/**
	 * 用户不存在
	 */
	public static final int USER_NOT_EXIST = 1001;
	/**
	 * 用户密码错误
	 */
	public static final int USER_PASSWORD_ERROR = 1002;
	/**
	 * 用户未激活
	 */
	public static final int USER_NOT_ACTIVE = 1003;
	/**
	 * 用户被锁
	 */
	public static final int USER_LOCK = 1004;
	/**
	 * 用户已经激活
	 */
	public static final int USER_ALREADY_ACTIVED = 1005;
	/**
	 * 用户已经存在
	 */
	public static final int USER_ALREADY_EXIST = 1006;
	/**
	 * 用户参数错误
	 */
	public static final int USER_PARAMETER_ERROR = 1007;

	/**
	 * 用户邮箱格式错误
	 */
	public static final int USER_EMAIL_INVALID = 1008;

	/**
	 * 用户未绑定
	 */
	public static final int USER_NOT_BINDED = 1009;

	/**
	 * 用户openid已经绑定过
	 */
	public static final int USER_OPENID_HAS_BINDED = 1010;
	/**
	 * 参数值错误
	 */
	public static final int SYS_PARAMETER_INVALID = 1301;

	// Session过期
	/**
	 * session time out
	 */
	public static final int SESSION_TIME_OUT = 999;

	// 家庭业务
	/**
	 * Family already exist
	 */
	public static final int FAMILY_ALREADY_EXIST = 1101;
	/**
	 * 该家庭不存在
	 */
	public static final int FAMILY_NOT_EXIST = 1102;

	// 好友业务错误码
	/**
	 * 用户已经存在
	 */
	public static final int FRIEND_ALREADY_EXIST = 1201;

	/**
	 * 用户不存在
	 */
	public static final int FRIEND_NOT_EXIST = 1202;
	/**
	 * 用户不能加自己
	 */
	public static final int FRIEND_CANOT_BE_YOURSELF = 1203;
	/**
	 * 好友已经加过
	 */
	public static final int FRIEND_HAD_ADDED = 1204;
	/**
	 * 已经发送邀请，请等待
	 */
	public static final int FRIEND_INVITE_EXIST = 1205;
	/**
	 * 好友尚未同意，请等待
	 */
	public static final int FRIEND_WAIT_ACCEPT = 1206;

	/**
	 * 添加友人为朋友，待其同意
	 */
	public static final int FRIEND_INVITE_FAMILY = 1207;

	/**
	 * RuntimeException is Serializable, so this fixed value keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 9045283881214406354L;

	public DataException() {
		super();
	}

	/**
	 * The message becomes what getMessage() returns.
	 */
	public DataException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Only detailMessage is passed to RuntimeException, which returns it from getMessage().
	 */
	public DataException(int code, String detailMessage) {
		super(detailMessage);
	}
}
