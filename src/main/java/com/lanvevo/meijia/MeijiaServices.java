/*
 * Shared facade that screens call for server and local-cache operations. Nearly every method
 * forwards its arguments to a static method on a model class such as UserInfo, FamilyInfo,
 * ActivityInfo, FriendInfo, Invite, LoginAccount, UserAuth or Notification, and returns that
 * method's result unchanged. Most calls take the access token from the caller. Where a
 * FamilySocialApplication is passed instead, the facade reads the database helper, device id,
 * token, current user or current family from it. Apart from its single instance, the class keeps
 * no state.
 */
package com.lanvevo.meijia;

import com.lanvevo.meijia.activity.family.FamilyFriendWrapper;
import com.lanvevo.meijia.activity.family.FamilyMembersWrapper;
import com.lanvevo.meijia.activity.family.FamilySearchWrapper;
import com.lanvevo.meijia.model.ActDraft;
import com.lanvevo.meijia.model.ActListResult;
import com.lanvevo.meijia.model.ActivityInfo;
import com.lanvevo.meijia.model.CommentInfo;
import com.lanvevo.meijia.model.CommentWrapper;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.FriendInfo;
import com.lanvevo.meijia.model.Invite;
import com.lanvevo.meijia.model.LoginAccount;
import com.lanvevo.meijia.model.LocationAddress;
import com.lanvevo.meijia.model.LocationProxy;
import com.lanvevo.meijia.model.Notification;
import com.lanvevo.meijia.model.NotificationListResult;
import com.lanvevo.meijia.model.RedPoint;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.model.TaskRemind;
import com.lanvevo.meijia.model.UserAuth;
import com.lanvevo.meijia.model.UserInfo;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.file.ResourceUtils;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MeijiaServices {
	private static MeijiaServices services;
	private static final String TAG = MeijiaServices.class.getSimpleName();
	/**
	 * Builds the instance on the first call and returns that same instance on every later call.
	 */
	public static MeijiaServices getInstance(){
		if(services == null){
			services = new MeijiaServices();
		}
		return services;
	}
	
	/**
	 * 用户登录认证相关服务
	 */
	public Result<FamilyCreateResult> login(String loginId, String password, FamilySocialApplication app) {
		// The device id sent with the credentials is the IMEI read through getDeviceId; create and
		// loginByMobileAndCode use it the same way.
		return UserInfo.login(loginId, password, getDeviceId(app));
	}

	public Result<FamilyCreateResult> create(FamilyInfo.FamilyCreateForm familyForm, FamilySocialApplication app) {
		return FamilyInfo.create(familyForm, getDeviceId(app));
	}

	public Result<Boolean> checkFamilyName(String familyName) {
		return FamilyInfo.checkFamilyName(familyName);
	}
	
	/**
	 * 创建活动
	 * @param activityForm
	 * @param token
	 * @return
	 */
	public Result<ActivityInfo> createActivity(ActivityInfo.ActivityCreateForm activityForm, String token){
		return ActivityInfo.createActivity(activityForm, token);
	}

	/**
	 * 查询活动
	 * token: 业务令牌
	 */
	public Result<ActListResult> listActivity(String ckpt, int flag, String token, String familyId, String listFamilyId, FamilySocialApplication app, boolean isLocalCache, int pageSize) {
		// Reorders the arguments for ActivityInfo.listActivity, which takes the database helper
		// first and the token after both family ids; isLocalCache and pageSize pass straight
		// through.
		return ActivityInfo.listActivity(app.getDbHelper(), ckpt, flag, familyId, listFamilyId, token, isLocalCache, pageSize);
	}

    //查询活动统计值
    public Result<Integer> countActivity(String token, String listFamilyId){
        return ActivityInfo.countActivity(listFamilyId, token);
    }

    //查询本地缓存活动信息
    public Result<ActListResult> loadActivity(String ckpt, String familyId, String listFamilyId, int pageSize, FamilySocialApplication app){
        // Reads through the app's database helper, not the server. The callee takes pageSize
        // before listFamilyId, the reverse of this method's parameter order.
        return ActivityInfo.loadActivityFromLocal(app.getDbHelper(), ckpt, familyId, pageSize, listFamilyId);
    }

    //查询本地缓存活动数量
    public int getActivityRows(String listFamilyId, FamilySocialApplication app){
        // Passes the whole application on, not just its database helper.
        return ActivityInfo.getActivityRows(listFamilyId, app);
    }

	@Deprecated
	public Result<ActListResult> loadActivity(String ckpt, int flag, String curFamilyId, String listFamilyId, FamilySocialApplication app, int pageSize) {
		// The flag argument is ignored, so this call does the same as the five-argument
		// loadActivity with curFamilyId as familyId.
		return ActivityInfo.loadActivityFromLocal(app.getDbHelper(), ckpt, curFamilyId, pageSize, listFamilyId);
	}
	
	
	/**
	 * 查询我的家庭成员
	 * @param token
	 * @return
	 */
	public Result<List<FamilyMembersWrapper>> listMyFamilyMember(String token){
		return UserInfo.listMyFamilyMember(token);
	}

	public Result<List<FamilyMembersWrapper>> listMyFamilyMember(Context context, String token){
		// The context is not used; this overload only forwards to the token-only version.
		return listMyFamilyMember(token);
	}

	/**
	 * 删除家庭成员
	 * @param userId
	 * @param token
	 * @return
	 */
	public Result<Boolean> deleteUser(String userId, String token){
		return UserInfo.delete(userId, token);
	}
	
	/**
	 * 邀请成员
	 */
	public Result<String> inviteFamilyMember(UserInfo.MemberCreateForm memberForm, String token) {
		return UserInfo.invite(memberForm, token);
	}
	
	/**
	 * 继续重新发送未确认邀请
	 * @param token
	 * @param invUserId
	 * @param id
	 * @param inviteId
	 * @param inviteMsg
	 * @return
	 */
	public Result<String> confirmResend(String token, String invUserId, String id, String inviteId, String inviteMsg) {
		return Invite.confirmResend(token, invUserId, id, inviteId, inviteMsg);
	}
	
	/**
	 * 重新发送邀请
	 * @param token
	 * @param userId
	 * @return
	 */
	public Result<Invite> resend(String token, String userId){
		return Invite.resend(token, userId);
	}
		
	/**
	 * 添加好友
	 * @param friendFamilyId
	 * @param notifyId
	 * @param token
	 * @return
	 */
	public Result<Boolean> addFriend(String friendFamilyId, String notifyId, String token) {
		return FriendInfo.addFriend(friendFamilyId, notifyId, token);
	}
	
	/**
	 * 取消好友
	 * @param friendFamilyId
	 * @param token
	 * @return
	 */
	public Result<Boolean> cancelFriend(String friendFamilyId, String token) {
		return FriendInfo.cancelFriend(friendFamilyId, token);
	}
		
	/**
	 * 查询我的好友列表
	 * @param token
	 * @return
	 */
	public Result<List<FamilyFriendWrapper>> listMyFamilyFriend(String token){
		return FriendInfo.listMyFamilyFriend(token);
	}

	public Result<List<FamilyFriendWrapper>> listMyFamilyFriend(Context context, String token){
		// As with listMyFamilyMember(Context, String), the context is not used.
		return listMyFamilyFriend(token);
	}
	
	/**
	 * 根据家庭名称查询家庭列表
	 * @param familyName
	 * @param token
	 * @return
	 */
	public Result<List<FamilySearchWrapper>> searchFamily(String familyName, String token){
		Log.d(TAG, "service searchFamily...");
		return FamilyInfo.searchFamily(familyName, token);
	}
	
	/**
	 * 好友邀请
	 * @param inviteName
	 * @param inviteMsg
	 * @param inviteId
	 * @param token
	 * @return
	 */
	public Result<String> inviteFriend(String inviteName, String inviteMsg, String inviteId, String token){
		return FriendInfo.inviteFriend(inviteName, inviteMsg, inviteId, token);
	}
	
	/**
	 * 查询活动明细
	 * @param activityId
	 * @param token
	 * @return
	 */
	public Result<ActivityInfo> detailActivity(String activityId, String token){
		return ActivityInfo.detailActivity(activityId, token);
	}

    /**
     * 删除活动
     * @param activityId
     * @param app
     * @return
     */
	public Result<Boolean> deleteActivity(String activityId, FamilySocialApplication app){
		// Unlike most methods here, the token comes from the application, which is also passed on
		// to ActivityInfo.deleteActivity.
		return ActivityInfo.deleteActivity(activityId, app.getAccessToken(), app);
	}
	
	/**
	 * 查询通知列表
	 */
	public Result<NotificationListResult> listNotification(int flag, String ckpt, int pageSize,
			String notifyCategory, String token) {
		return Notification.listNotification(flag, ckpt, pageSize, notifyCategory, token);	
	}
	
	/**
	 * 阅读通知后执行
	 */
	public Result<Boolean> readNotification(String notifyId, String token) {
		return Notification.readNotification(notifyId, token);
	}
	

	/**
	 * 确认通知后添加好友
	 * @param notifyId
	 * @param token
	 * @return
	 */
	public Result<Boolean> acceptFriend(String notifyId, String token) {
		return FriendInfo.acceptFriend(notifyId, token);
	}
	
	public Result<Boolean> rejectFriend(String notifyId, String token) {
		return FriendInfo.rejectFriend(notifyId, token);
	}	

	public Result<CommentWrapper> addComment(String activityId, String content, String refId, String token, FamilySocialApplication app) {
		// ActivityInfo.addComment also gets the app's database helper, not only the token.
		return ActivityInfo.addComment(app.getDbHelper(), activityId, content, refId, token);
	}
	
	
	/**
	 * 个人信息查询
	 * @param token
	 * @param userId
	 * @return
	 */
	public Result<UserInfo> detailUser(String token, String userId){
		return UserInfo.detail(token, userId);
	}

	/**
	 * 个人信息修改
	 * @param name
	 * @param nickName
	 * @param mobile
	 * @param birthday
	 * @param familyRole
	 * @param userPic
	 * @param token
	 * @param userId
	 * @return
	 */
	public Result<UserInfo> modifyUser(String name, String nickName, String mobile, String birthday, String familyRole, File userPic, String token, String userId){
		return UserInfo.modify(name, nickName, mobile, birthday, familyRole, userPic, token, userId);
	}

	/**
	 * 个人信息修改, 只提交非空的字段
	 * @param email
	 * @return
	 */
	public Result<UserInfo> modifyUser(String name, String nickName, String email, String mobile, String birthday, String familyRole, String token, String userId, File userPic){
		// Differs from the eight-argument modifyUser in two ways: it adds email, and it takes
		// userPic last, after token and userId. It also forwards to a different UserInfo.modify
		// overload.
		return UserInfo.modify(name, nickName, email, mobile, birthday, familyRole, token, userId, userPic);
	}

	/**
	 * 修改密码
	 * @param token
	 * @param oldPwd
	 * @param newPwd
	 * @return
	 */
	public Result<Boolean> modifyPwd(String token, String oldPwd, String newPwd){
		return UserInfo.modifyPwd(token, oldPwd, newPwd);
	}

	/**
	 * 登录账号信息(邮箱、手机、社交账号绑定情况)
	 * @param token
	 * @return
	 */
	public Result<LoginAccount> getLoginAccount(String token){
		return LoginAccount.detail(token);
	}

	public Result<Boolean> unbindEmail(String token){
		return LoginAccount.unbindEmail(token);
	}

	public Result<Boolean> unbindMobile(String token){
		return LoginAccount.unbindMobile(token);
	}

	/**
	 * 发送短信验证码
	 * @param mobile
	 * @return
	 */
	public Result<Boolean> sendVerifyCode(String mobile){
		return LoginAccount.sendVerifyCode(mobile);
	}

	/**
	 * 手机号码是否已注册
	 * @param mobile
	 * @return
	 */
	public Result<Boolean> checkMobile(String mobile){
		return LoginAccount.checkMobile(mobile);
	}

	public Result<Boolean> verifyMobile(String mobile, String verifyCode, String token){
		return LoginAccount.verifyMobile(mobile, verifyCode, token);
	}

	/**
	 * 找回密码
	 * @param loginId
	 * @return
	 */
	public Result<Boolean> findPwd(String loginId){
		return LoginAccount.findPwd(loginId);
	}

	/**
	 * 手机号码和验证码登录
	 * @param mobile
	 * @param code
	 * @param app
	 * @return
	 */
	public Result<FamilyCreateResult> loginByMobileAndCode(String mobile, String code, FamilySocialApplication app){
		// Uses the same IMEI-based device id as login.
		return UserInfo.loginByMobile(mobile, code, getDeviceId(app));
	}

	/**
	 * 意见反馈
	 * @param token
	 * @param content
	 * @param contact
	 * @return
	 */
	public Result<Boolean> addFeedback(String token, String content, String contact){
		return UserInfo.feedback(token, content, contact);
	}

	/**
	 * 家庭信息查询
	 * @param token
	 * @param familyId
	 * @param needActCount
	 * @return
	 */
	public Result<FamilyInfo> detailFamily(String token, String familyId, boolean needActCount){
		return FamilyInfo.detail(token, familyId, needActCount);
	}

	/**
	 * 家庭信息修改
	 * @param familyName
	 * @param marriedDate
	 * @param familyPic
	 * @param token
	 * @return
	 */
	public Result<FamilyInfo> modifyFamily(String familyName, String marriedDate, File familyPic, String token){
		return FamilyInfo.modify(familyName, marriedDate, familyPic, token);
	}
	
	public Result<List<CommentInfo>> listComment(String ckpt, String actId, String token, FamilySocialApplication app) {
		return ActivityInfo.listComment(app.getDbHelper(), ckpt, actId, token);
	}

	public String downloadPhoto(String token, String resourceId, String thumb, boolean directToS3) {
		// Downloads into the directory named by Constants.MeijiaFiles.MEIJIA_PHOTO_DIR and returns
		// ResourceUtils' String directly, not a Result; thumb and directToS3 pass through
		// unchanged.
		return ResourceUtils.syncDownloadResource(token, resourceId, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, thumb, directToS3);
	}
	
	/**
	 * 绑定社交账号
	 * @param socialAccount
	 * @return
	 */
	public Result<String> bindSocialAccount(SocialAccount socialAccount, String token){
		return UserAuth.bindSocialAccount(socialAccount, token);
	}
	
	/**
	 * socialNet认证本地账号
	 * @param loginId
	 * @param password
	 * @param clientId
	 * @return
	 */
	public Result<FamilyCreateResult> loginAndbindSocialAccount(SocialAccount socialAccount,String loginId, String password, String clientId){
		// Takes clientId from the caller, unlike login, which gets the device id from the
		// application.
		return UserAuth.loginAndbindSocialAccount(socialAccount, loginId, password, clientId);
	}
	
	/**
	 * 查询绑定账号信息
	 * @param authType
	 * @param token
	 * @return
	 */
	public Result<Map<String,UserAuth>> listBindedAccount(Constants.AuthType authType, String token){
		return UserAuth.listBindedAccount(authType, token);
	}
	
	/**
	 * 解除社交账号绑定
	 * @param authType
	 * @param token
	 * @return
	 */
	public Result<Boolean> unbindSocialAccount(Constants.AuthType authType, String token){
		return UserAuth.unbind(authType, token);
	}
	
	/**
	 * 第三方账号登录
	 * @param socialAccount
	 * @return
	 */
	public Result<FamilyCreateResult> authLogin(SocialAccount socialAccount, String clientId){
		// As with loginAndbindSocialAccount, clientId is supplied by the caller, not read from the
		// application.
		return UserAuth.login(socialAccount, clientId);
	}
	
	/**
	 * 第三方账号直接注册
	 * @param familyForm
	 * @param clientId
	 * @param socialAccount
	 * @return
	 */
	public Result<FamilyCreateResult> authRegister(
			FamilyInfo.FamilyCreateForm familyForm, String clientId,
			SocialAccount socialAccount){
		return UserAuth.register(familyForm, clientId, socialAccount);
	}
 	
 	public String getDeviceId(FamilySocialApplication app){
 		// Always returns the value of getImei on the application.
 		return app.getImei();
 	}
	
	public Result<LocationAddress> geocoder(String location, String token){
		return LocationProxy.geocoder(location, token);
	}

	public TimeZone getTimeZone() {
		// Returns the device's default time zone; no model class or server call is involved.
		return TimeZone.getDefault();
	}
	
	public String[] queryDoTasks(String token){
		// Returns a plain String array rather than a Result, so callers get no result code.
		return TaskRemind.listTask(token);
	}
	
	public Result<String> suggestFriend(String friendFamilyIds, String ownerFamilyId, String token){
		return FriendInfo.suggestFriend(friendFamilyIds, ownerFamilyId, token);
	}
	
	public Result<RedPoint> showRedPoint(String lastupdate, String token){
		return RedPoint.showRedPoint(lastupdate, token);
	}
	
	public boolean saveActDraft(ActDraft actDraft, FamilySocialApplication app){
		// Starts as false, so a null draft reports failure after only a debug log.
		boolean result = false;
		if(actDraft != null){
			// Requires a current family on app, since its id is read here together with the
			// current user id.
			result = ActivityInfo.saveActDraft(
				actDraft, app.getDbHelper(), app.getCurUserId(), app.getCurFamily().id);
		}else{
			Log.d(TAG,"param is error, actDraft is null.");
		}
		return result;
	}
	
	public ActDraft getActDraft(FamilySocialApplication app){
		// Requires a current family on app. The draft is looked up by that family id and the user
		// id from getCurUserId.
		return ActivityInfo.getActDraft(app.getCurFamily().id, app.getCurUserId(), app.getDbHelper());
	}
}
