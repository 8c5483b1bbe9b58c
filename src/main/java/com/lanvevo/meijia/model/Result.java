/*
 * Turns a service reply into a code plus typed data. Callers hand parse the JSON of an HTTP call
 * and a DataParser. The parser runs only when the status is ok and the data member is present, and
 * on that path code keeps its default 0. parse is package-private, so only classes in this package
 * can call it. BOOLEAN and STRING are ready-made parsers that read the data member directly.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;

import org.json.JSONObject;

/**
 * 服务调用结果: code 为 0 表示成功, 此时 data 有值; 1000 为系统错误, 其他为服务器返回的错误码
 */
public class Result<T> {

	/**
	 * Starts at 0, the success code, so the path that sets data needs no setCode call.
	 */
	private int code = 0;

	private T data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/**
	 * 解析服务器返回: 无返回、status 不是 ok 或解析出错为 1000; status 为 ok 但 data 为空时取服务器的 code;
	 * 否则 data 由 parser 取得
	 */
	static <T> Result<T> parse(String tag, JSONObject jsonObject, DataParser<T> parser) {
		Result<T> rtn = new Result<T>();
		if (jsonObject == null) {
			Log.i(tag, "result is null.");
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			return rtn;
		}
		try {
			if (Constants.RESPONSE_OK.equals(jsonObject.get(Constants.RESPONSE_STATUS_NAME))) {
				if (jsonObject.isNull(Constants.RESPONSE_DATA_NAME)) {
					Log.e(tag, "status ok, but data is null." + jsonObject);
					// getInt throws if the reply has no error code member. The catch below turns
					// that into CODE_SYSTEM_ERROR.
					rtn.setCode(jsonObject.getInt(Constants.RESPONSE_ERROR_CODE));
				} else {
					rtn.setData(parser.parse(jsonObject));
				}
			} else {
				Log.e(tag, jsonObject.toString());
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		} catch (Exception e) {
			Log.e(tag, "parse json error.response=" + jsonObject, e);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}
		return rtn;
	}

	interface DataParser<T> {
		T parse(JSONObject jsonObject) throws Exception;
	}

	static final DataParser<Boolean> BOOLEAN = new DataParser<Boolean>() {
		public Boolean parse(JSONObject jsonObject) throws Exception {
			return jsonObject.getBoolean(Constants.RESPONSE_DATA_NAME);
		}
	};

	static final DataParser<String> STRING = new DataParser<String>() {
		public String parse(JSONObject jsonObject) throws Exception {
			return jsonObject.getString(Constants.RESPONSE_DATA_NAME);
		}
	};
}
