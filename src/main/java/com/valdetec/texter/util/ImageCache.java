/*
 * Contract for storing and fetching Bitmaps under Long keys.
 */
package com.valdetec.texter.util;

import android.graphics.Bitmap;

public interface ImageCache {

	public Bitmap getBitmap(Long key);
	
	public void putBitmap(Long key, Bitmap bm);
}
