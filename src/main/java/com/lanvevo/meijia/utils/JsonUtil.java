/*
 * Copies a JSONObject onto a bean by reflection. Each key becomes a setter name, which is matched
 * among the target's public one-argument methods. The value is then read from the JSON by convert
 * in that setter's parameter type.
 */
package com.lanvevo.meijia.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * JSON 转对象
 */
public class JsonUtil {

	/**
	 * 对 json 的每个键(skipKeys 除外)调用 target 的公有 set 方法(含父类), 值按参数类型转换:
	 * String, int, long, double, boolean, Date(毫秒数)。没有对应 set 方法的键和 null 值忽略。
	 */
	public static void setJsonObjData(Object target, JSONObject json, String[] skipKeys) throws Exception {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.length() == 0 || json.isNull(key) || (skipKeys != null && Arrays.asList(skipKeys).contains(key))) {
				continue;
			}
			// Only the first letter is upper-cased, so the key "msgCount" looks for setMsgCount.
			String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
					Object value = convert(json, key, method.getParameterTypes()[0]);
					// When convert does not handle a setter's type it returns null, and the search
					// moves on to the next method of that name. break stops after the first setter
					// invoked.
					if (value != null) {
						method.invoke(target, value);
						break;
					}
				}
			}
		}
	}

	private static Object convert(JSONObject json, String key, Class<?> type) throws Exception {
		if (type == String.class) {
			return json.getString(key);
		} else if (type == int.class || type == Integer.class) {
			return json.getInt(key);
		} else if (type == long.class || type == Long.class) {
			return json.getLong(key);
		} else if (type == double.class || type == Double.class) {
			return json.getDouble(key);
		} else if (type == boolean.class || type == Boolean.class) {
			return json.getBoolean(key);
		} else if (type == Date.class) {
			return new Date(json.getLong(key));
		}
		return null;
	}
}
