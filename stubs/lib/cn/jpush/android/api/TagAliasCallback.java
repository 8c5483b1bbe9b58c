/*
 * Plain stand-in for JPush's alias callback, written for this project (push is not rebuilt).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
