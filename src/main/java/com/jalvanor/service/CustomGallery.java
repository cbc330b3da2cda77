/*
 * Plain holder of a path string and a selection flag that starts false.
 */
package com.jalvanor.service;

public class CustomGallery {
    public String sdcardPath;
	public boolean isSeleted = false;
}
