/*
 * Passes bitmap cache calls from Java to native code. Each public method calls a static native
 * function that takes no instance, so every instance reaches the same native store.
 */
package com.zalrevio;

import android.graphics.Bitmap;

public class NativeBitmapCache
{
	NativeBitmapCache(int size)
	{
	}

     public Bitmap get(String key)
     {
         return getBitmap(key);
     }
 
     public void put(String key, Bitmap bitmap)
     {
         putBitmap(key, bitmap);
     }
 
     public void purge()
     {
         purgeCache();
     }
 
     public Bitmap remove(String key)
     {
         removeBitmap(key);
         return null;
     }

	private static native Bitmap getBitmap(String key);

	private static native void putBitmap(String key, Bitmap bitmap);
	
	private static native void removeBitmap(String key);

	private static native void purgeCache();
}
