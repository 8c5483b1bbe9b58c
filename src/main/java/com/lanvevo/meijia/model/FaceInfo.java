/*
 * Pairs a file name with a text value.
 */
package com.lanvevo.meijia.model;

public class FaceInfo {
    public String fileName;

    public String text;

}
