/*
 * FamilyInfo holds one family record, and its static methods call the server's family endpoints.
 * Each call builds form parameters, plus file parts for create and modify, posts them through
 * HttpClientGW to a path under Constants.URL, and turns the JSON reply into a Result. A null
 * reply, a status other than "ok", or a caught parse exception sets CODE_SYSTEM_ERROR. An "ok"
 * reply with null data copies the server's "code", except in searchFamily, which returns an empty
 * list. detail and modify also build a local picture path and pass the same directory and size to
 * ResourceUtils for download; FamilyCreateForm carries the inputs that create reads.
 */
package com.lanvevo.meijia.model;

import android.util.Log;

import com.lanvevo.commons.decription.Encrypt;
import com.lanvevo.meijia.activity.family.FamilySearchWrapper;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.file.ResourceUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;
import com.lanvevo.meijia.utils.http.NameFilePair;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and are filled from reply JSON by JsonUtil.setJsonObjData in detail, modify
 * and searchFamily, so this class and the server's JSON keys must change together.
 */
public class FamilyInfo implements Serializable
{

	/**
	 * Serializable instances written with one value of this field fail to deserialize under
	 * another, so change it only when the serialized form is meant to become incompatible.
	 */
	private static final long		serialVersionUID	= -3889743609046455546L;

	/**
	 * Shared log tag for every log call in this class, including the nested form.
	 */
	protected static final String	TAG					= FamilyInfo.class.getSimpleName();
	public String id;
	public String name;
	/**
	 * Server-side picture identifier; detail and modify derive picPath from it.
	 */
	public String picture;
	/**
	 * Local file path, set by detail and modify as MEIJIA_PHOTO_DIR + picture + "_s700"; for
	 * example, picture "p1" gives the photo directory followed by "p1_s700".
	 */
	public String picPath;
	public Date createTime;
	/**
	 * Only setCount and the JSON fill shown here write it; it takes part in equals and hashCode
	 * like every other field.
	 */
	public int count;
	// 父母的加入家庭时间
	public Date marriedDate;

	// 小孩，冗余信息
	public List<UserInfo> childList;

	/**
	 * Leaves count at 0 and picture and childList null; those are filled later by setters or JSON.
	 */
	public FamilyInfo(String picPath, String id, String name, Date createTime, Date marriedDate)
	{
		super();
		this.picPath = picPath;
		this.id = id;
		this.name = name;
		this.createTime = createTime;
		this.marriedDate = marriedDate;
	}

	/**
	 * Mixes the same eight fields that equals compares, keeping the two consistent; because detail
	 * and modify set picPath and childList after parsing, changing a field while an instance is a
	 * hash key would lose it.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((childList == null) ? 0 : childList.hashCode());
		result = prime * result + count;
		result = prime * result + ((createTime == null) ? 0 : createTime.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((marriedDate == null) ? 0 : marriedDate.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((picPath == null) ? 0 : picPath.hashCode());
		result = prime * result + ((picture == null) ? 0 : picture.hashCode());
		return result;
	}

	/**
	 * Compares field by field, with null matching only null; the exact getClass check means a
	 * subclass instance never equals a plain FamilyInfo, and childList equality is order-sensitive
	 * through List.equals.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FamilyInfo other = (FamilyInfo) obj;
		if (childList == null)
		{
			if (other.childList != null)
				return false;
		}
		else if (!childList.equals(other.childList))
			return false;
		if (count != other.count)
			return false;
		if (createTime == null)
		{
			if (other.createTime != null)
				return false;
		}
		else if (!createTime.equals(other.createTime))
			return false;
		if (id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		if (marriedDate == null)
		{
			if (other.marriedDate != null)
				return false;
		}
		else if (!marriedDate.equals(other.marriedDate))
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (picPath == null)
		{
			if (other.picPath != null)
				return false;
		}
		else if (!picPath.equals(other.picPath))
			return false;
		if (picture == null)
		{
			if (other.picture != null)
				return false;
		}
		else if (!picture.equals(other.picture))
			return false;
		return true;
	}

	public void setMarriedDate(Date marriedDate)
	{
		this.marriedDate = marriedDate;
	}

	/**
	 * No-arg form used by the JSON parsing paths, which create an empty instance and let JsonUtil
	 * fill it.
	 */
	public FamilyInfo()
	{
		super();
	}

	/**
	 * create family by idntity father or mother
	 * 
	 * @param familyForm
	 * @param clientId
	 * @return
	 */
	public static Result<FamilyCreateResult> create(FamilyCreateForm familyForm, String clientId)
	{
		// Logs the whole form through StringUtils.toString, which may include the plain password
		// before it is encrypted below.
		Log.d(TAG, "family create start.familyForm=" + StringUtils.toString(familyForm)
				+ ",clientId=" + clientId);
		Result<FamilyCreateResult> rtn = new Result<FamilyCreateResult>();
		// 参数
		List<NameValuePair> textList = new ArrayList<NameValuePair>();
		textList.add(new BasicNameValuePair("familyName", familyForm.getFamilyName()));
		// Dates go out as epoch milliseconds in string form; a Date one second after the epoch
		// sends "1000". A null date omits the key entirely, so the server receives no
		// "marriedDate" parameter at all.
		if (familyForm.getMarriedDate() != null)
		{
			textList.add(new BasicNameValuePair("marriedDate", ""
					+ familyForm.getMarriedDate().getTime()));
		}
		textList.add(new BasicNameValuePair("familyRole", familyForm.getFamilyRole()));
		textList.add(new BasicNameValuePair("userName", familyForm.getUserName()));
		if (familyForm.getBirthday() != null)
		{
			textList.add(new BasicNameValuePair("birthday", "" + familyForm.getBirthday().getTime()));
		}
		textList.add(new BasicNameValuePair("loginId", familyForm.getLoginId()));
		// Only the password is transformed before sending, by Encrypt.rsaEncrypt; every other
		// field is sent as the caller set it.
		textList.add(new BasicNameValuePair("password", Encrypt.rsaEncrypt(familyForm.getPassword())));

		// 文件参数
		List<NameFilePair> fileList = new ArrayList<NameFilePair>();
		// Pictures are optional multipart parts; with neither set, fileList is empty and only text
		// fields are posted.
		if (familyForm.getFamilyPic() != null)
		{
			fileList.add(new NameFilePair("familyPicture", familyForm.getFamilyPic()));
		}
		if (familyForm.getUserPic() != null)
		{
			fileList.add(new NameFilePair("userPicture", familyForm.getUserPic()));
		}
		// clientId becomes a path segment, so "c1" posts to Constants.URL + "/family/create/c1";
		// string concatenation turns a null clientId into the text "null".
		String url = Constants.URL + "/family/create/" + clientId;
		// post方式获取内容

		JSONObject jsonObject = HttpClientGW.postMultiPart(textList, fileList, url);
		// A null reply from HttpClientGW is treated as a transport failure and mapped to the
		// generic system error.
		if (jsonObject == null)
		{
			Log.i(TAG, "family create fail,familyForm=" + StringUtils.toString(familyForm)
					+ ",clientId=" + clientId);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}
		else
		{
			try
			{

				// get throws JSONException when "status" is absent, which falls into the catch
				// below and becomes a system error.
				if ("ok".equals(jsonObject.get("status")))
				{
					if (jsonObject.isNull("data"))
					{
						Log.e(TAG, "family create status ok, but data is null.familyForm="
								+ StringUtils.toString(familyForm) + ",clientId=" + clientId);
						// getInt throws if "code" is also missing, so this branch can still end in
						// the catch path.
						rtn.setCode(jsonObject.getInt("code"));
					}
					else
					{
						// parseResult receives the whole reply object, not just its "data" member.
						rtn.setData(FamilyCreateResult.parseResult(jsonObject));
					}
				}
				else
				{
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}
			catch (Exception e)
			{
				// Catches any Exception, so a failure inside FamilyCreateResult.parseResult is
				// reported the same way as malformed JSON.
				Log.e(TAG, "family create parse json error. familyForm="
						+ StringUtils.toString(familyForm) + ",clientId=" + clientId + ",response="
						+ jsonObject, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}

	/**
	 * check family name.
	 * 
	 * @param familyName
	 * @return
	 */
	public static Result<Boolean> checkFamilyName(String familyName)
	{
		Log.d(TAG, "check family name:" + familyName);
		Result<Boolean> rtn = new Result<Boolean>();
		// 参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// No token is sent, so this check runs without a signed-in user.
		params.add(new BasicNameValuePair("familyName", familyName));
		String url = Constants.URL + "/family/check";
		// post方式获取内容

		JSONObject jsonObject = HttpClientGW.post(params, url);
		if (jsonObject == null)
		{
			Log.i(TAG, "result is null, check family name:" + familyName);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}
		else
		{
			try
			{

				if ("ok".equals(jsonObject.get("status")))
				{
					if (jsonObject.isNull("data"))
					{
						Log.e(TAG, "family check status ok, but data is null.familyName="
								+ familyName);
						rtn.setCode(jsonObject.getInt("code"));
					}
					else
					{
						// getBoolean accepts a JSON boolean or the strings "true"/"false"; any
						// other value throws JSONException and ends as a system error.
						Boolean checkResult = jsonObject.getBoolean("data");
						rtn.setData(checkResult);
						Log.d(TAG, "family check success.checkResult=" + checkResult);
					}
				}
				else
				{
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}
			catch (JSONException e)
			{
				// Only JSONException is caught here, unlike the other calls, which catch every
				// Exception.
				Log.e(TAG, "check family name:" + familyName, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	}

	/**
	 * get family by id
	 * 
	 * @param token
	 * @param familyId
	 * @param needActCount
	 * @return
	 */
	public static Result<FamilyInfo> detail(String token, String familyId, boolean needActCount)
	{
		Log.d(TAG, "detail family.familyId=" + familyId + ",needActCount="
				+ needActCount);
		Result<FamilyInfo> rtn = new Result<FamilyInfo>();
		// 参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		// A null familyId is sent as an empty string, so the parameter is always present.
		params.add(new BasicNameValuePair("queryFamilyId", familyId == null ? "" : familyId));
		// The flag is "1" when true and an empty string when false; the key is sent in both cases.
		params.add(new BasicNameValuePair("needActCount", needActCount ? "1" : ""));
		String url = Constants.URL + "/family/detail";
		// post方式获取内容

		JSONObject jsonObject = HttpClientGW.post(params, url);
		if (jsonObject == null)
		{
			Log.i(TAG, "detail family result is null");
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}
		else
		{
			try
			{
				if ("ok".equals(jsonObject.get("status")))
				{
					if (jsonObject.isNull("data"))
					{
						Log.e(TAG, "detail family ok, but data is null.");
						rtn.setCode(jsonObject.getInt("code"));
					}
					else
					{
						JSONObject data = jsonObject.getJSONObject("data");
						// 主数据
						FamilyInfo family = new FamilyInfo();
						JsonUtil.setJsonObjData(family, data, null);
						// childList
						family.childList = new ArrayList<UserInfo>();
						// getJSONArray throws if "childList" is missing, which discards the
						// already-parsed family and returns a system error.
						JSONArray childArray = data.getJSONArray("childList");
						for (int i = 0; i < childArray.length(); i++)
						{
							UserInfo child = new UserInfo();
							JsonUtil.setJsonObjData(child, childArray.getJSONObject(i), null);
							family.childList.add(child);
						}
						// 家庭头像图片
						family.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + family.picture
								+ "_" + "s700";
						ResourceUtils.asyncDownloadResource(token, family.picture,
								Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, "s700", true);
						rtn.setData(family);
					}
				}
				else
				{
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "detail family parse json error.", e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}

	/**
	 * modify family
	 * 
	 * @param familyName
	 * @param marriedDate
	 * @param familyPic
	 * @param token
	 * @return
	 */
	public static Result<FamilyInfo> modify(String familyName, String marriedDate, File familyPic,
			String token)
	{
		Log.d(TAG, "modify family.familyName=" + familyName + ",marriedDate" + marriedDate);
		Result<FamilyInfo> rtn = new Result<FamilyInfo>();
		// 参数
		List<NameValuePair> textList = new ArrayList<NameValuePair>();
		textList.add(new BasicNameValuePair("familyName", familyName));
		// Unlike create, which sends epoch milliseconds, marriedDate arrives here as a string and
		// is forwarded unchanged, so the caller chooses its format.
		if (marriedDate != null)
			textList.add(new BasicNameValuePair("marriedDate", marriedDate));
		textList.add(new BasicNameValuePair("token", token));

		// 文件参数
		List<NameFilePair> fileList = new ArrayList<NameFilePair>();
		if (familyPic != null)
		{
			// The multipart name is "picture" here but "familyPicture" in create; each matches its
			// own endpoint.
			fileList.add(new NameFilePair("picture", familyPic));
		}
		String url = Constants.URL + "/family/modify";
		// post方式获取内容

		JSONObject jsonObject = HttpClientGW.postMultiPart(textList, fileList, url);

		if (jsonObject == null)
		{
			Log.i(TAG, "modify family result is null");
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}
		else
		{
			try
			{
				if ("ok".equals(jsonObject.get("status")))
				{
					if (jsonObject.isNull("data"))
					{
						Log.e(TAG, "detail family ok, but data is null.");
						rtn.setCode(jsonObject.getInt("code"));
					}
					else
					{
						JSONObject data = jsonObject.getJSONObject("data");
						// 主数据
						FamilyInfo family = new FamilyInfo();
						// Only the top-level fields are parsed, so the returned family's childList
						// stays null, unlike the result of detail.
						JsonUtil.setJsonObjData(family, data, null);
						// 家庭头像图片
						family.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + family.picture
								+ "_" + "s700";
						// Starts the same s700 picture download as detail, keyed by the token, so
						// the new picture replaces the local file named by picPath.
						ResourceUtils.asyncDownloadResource(token, family.picture,
								Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, "s700", true);
						rtn.setData(family);
					}
				}
				else
				{
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "modify family parse json error.", e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}

	/**
	 * search family by name.
	 * 
	 * @return
	 */
	public static Result<List<FamilySearchWrapper>> searchFamily(String familyName, String token)
	{
		Log.d(TAG, "search family name:" + familyName);
		Result<List<FamilySearchWrapper>> rtn = new Result<List<FamilySearchWrapper>>();
		// 参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", familyName));
		params.add(new BasicNameValuePair("token", token));
		String url = Constants.URL + "/family/search";
		// post方式获取内容
		JSONObject jsonObject = HttpClientGW.post(params, url);
		if (jsonObject == null)
		{
			Log.i(TAG, "result is null, search family name:" + familyName);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}
		else
		{
			try
			{
				if ("ok".equals(jsonObject.get("status")))
				{
					// The list is created before the null check, so a reply with null data gives
					// an empty list instead of an error code.
					List<FamilySearchWrapper> familyList = new ArrayList<FamilySearchWrapper>();
					if (jsonObject.isNull("data"))
					{

						rtn.setData(familyList);
					}
					else
					{
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject familyJson = jsonArray.getJSONObject(i);
							FamilyInfo familyInfo = new FamilyInfo();
							JsonUtil.setJsonObjData(familyInfo, familyJson, null);
							// Each parsed family is wrapped for the search screen; entries keep
							// the server's array order.
							FamilySearchWrapper familyWrapper = new FamilySearchWrapper(familyInfo);
							familyList.add(familyWrapper);
						}

						rtn.setData(familyList);
						Log.d(TAG, "family search success.checkResult=" + familyList);
					}
				}
				else
				{
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "search family name:" + familyName, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	public void setCreateTime(Date createTime)
	{
		this.createTime = createTime;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * 构造家庭数据
	 */
	public static class FamilyCreateForm
	{
		/**
		 * Plain holder read only through its getters by create; familyName, familyRole, userName,
		 * loginId and password are sent each time, while the dates and both pictures are added
		 * only when non-null.
		 */
		private String familyName;
		private Date marriedDate;
		private String familyRole;
		private String userName;
		private Date birthday;
		private String loginId;
		/**
		 * Held in plain form until create encrypts it for the request.
		 */
		private String password;
		private File familyPic;
		private File userPic;

		public String getFamilyName()
		{
			return familyName;
		}

		public void setFamilyName(String familyName)
		{
			this.familyName = familyName;
		}

		public Date getMarriedDate()
		{
			return marriedDate;
		}

		public void setMarriedDate(Date marriedDate)
		{
			this.marriedDate = marriedDate;
		}

		public String getFamilyRole()
		{
			return familyRole;
		}

		public void setFamilyRole(String familyRole)
		{
			this.familyRole = familyRole;
		}

		public String getUserName()
		{
			return userName;
		}

		public void setUserName(String userName)
		{
			this.userName = userName;
		}

		public Date getBirthday()
		{
			return birthday;
		}

		public void setBirthday(Date birthday)
		{
			this.birthday = birthday;
		}

		public String getLoginId()
		{
			return loginId;
		}

		public void setLoginId(String loginId)
		{
			this.loginId = loginId;
		}

		public String getPassword()
		{
			return password;
		}

		public void setPassword(String password)
		{
			this.password = password;
		}

		public File getFamilyPic()
		{
			return familyPic;
		}

		public void setFamilyPic(File familyPic)
		{
			this.familyPic = familyPic;
		}

		public File getUserPic()
		{
			return userPic;
		}

		public void setUserPic(File userPic)
		{
			this.userPic = userPic;
		}

	}

}
