/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.lanvevo.meijia;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lanvevo.meijia.permission.JPUSH_MESSAGE";
    }
}
