/*
 * Packs and unpacks a post's visibility scope as bit flags: 1 for friends, 2 for forwarding to
 * Weibo, 4 for forwarding to QZone, and 0 for family only.
 */
package com.lanvevo.meijia.utils;

public class ScopeUtils
{
    public static final int FAMILY_INNER = 0; //只有家庭可见
    public static final int FRIEND_BETWEEN = 1; //好友可见
    public static final int WEIBO = 2; //是否转发微博
    public static final int QZONE = 4; //是否转发QZONE
    public static int getWeiboFlag(int flags) {
        return getFlag(flags, WEIBO);
    }

    public static int getQZONEFlag(int flags) {
        return getFlag(flags, QZONE);
    }

    public static int getPrivFlag(int flags) {
        return getFlag(flags, FRIEND_BETWEEN);
    }

    /**
     * Returns 1 when every bit of flag is set in flags, else 0; e.g. flags 6 with QZONE gives 1,
     * with FRIEND_BETWEEN gives 0.
     */
    private static int getFlag(int flags, int flag) {
        return (flags & flag) == flag ? 1 : 0;
    }

    /**
     * Each argument must be 0 or 1 so the terms land on separate bits; priv 1, weibo 0, qzone 1
     * gives 1 + 0 + 4 = 5.
     */
    public static int buildScope(int priv, int weibo, int qzone) {
        return priv * FRIEND_BETWEEN +
                weibo * WEIBO +
                qzone * QZONE;
    }
}
