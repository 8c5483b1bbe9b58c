package com.lanvevo.meijia;

/**
 * If an instance is destroyable, you can use this interface to check if it is destroyed or not.
 * 
 */
public interface Destroyable {
    boolean isDestroyed();
}
