/*
 * Fetches a token's task strings from the server's task list endpoint. listTask never returns
 * null: an empty token, no response, a status other than "ok", a null data field or any parsing
 * error each give an empty array.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskRemind {

  private static final String TAG = TaskRemind.class.getSimpleName();

  public static String[] listTask(String token) {
    Log.d(TAG, "list task");
    String[] rtn = null;
    // Returns before any network call, so no request is made without a token.
    if (StringUtils.isEmpty(token)) {
      rtn = new String[0];
      return rtn;
    }

    List<NameValuePair> list = new ArrayList<>();
    list.add(new BasicNameValuePair("token", token));
    JSONObject response = HttpClientGW.post(list, Constants.URL + "/task/list");
    if (response == null) {
      Log.e(TAG, "result is null, list task");
      rtn = new String[0];
      return rtn;
    }

    try {
      Object status = response.get("status");
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          JSONArray jsonArr = response.getJSONArray("data");
          // The array takes the JSON array's length and each element is read as a string; data
          // ["a","b"] gives a two-element result.
          rtn = new String[jsonArr.length()];

          for (int i = 0; i < jsonArr.length(); i++) {
            rtn[i] = jsonArr.getString(i);
          }
        } else {
          rtn = new String[0];
          Log.e(TAG, "list task status ok, but data is null.");
        }
      } else {
        rtn = new String[0];
        Log.e(TAG, "list task error." + "jsonObject=" + response);
      }
    } catch (Exception e) {
      rtn = new String[0];
      Log.e(TAG, "list task jsonObject:" + response, e);
    }
    return rtn;
  }

}
