/*
 * Declares an empty class with no fields or methods.
 */
package com.lanvevo.meijia.model;

public class UploadPhotoAttributes {
}
