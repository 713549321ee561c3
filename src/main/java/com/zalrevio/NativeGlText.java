/*
 * Connects a native OpenGL text renderer to Java. The static natives hold the renderer state for
 * the whole process, not per instance. GlTextRenderer, a RendererBase subclass, initializes that
 * state in its constructor and then forwards size, colour and matrix updates to it.
 * setTextColorRenderer is public, so it can also be called without an instance.
 */
package com.zalrevio;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

public abstract class NativeGlText
{
	private static native long glTextRendererInit(AssetManager assetManager, String filesPath, float textScale, boolean showLetterShadows, boolean showForegroundLetterShadows, int languageGroup, String vertexShader, String fragmentShader);

	private static native void setTextShadowShiftAndRatio(int shiftX, int shiftY);

	private static native void setTextVpMatrixRenderer(float[] matrix);
	    
	public static native void setTextColorRenderer(int textColor, int shadowColor, int symbolsColor, boolean isForegroundText);
	
	public static class GlTextRenderer extends RendererBase
	{
		GlTextRenderer(Context context, float textScale, boolean showLetterShadows, boolean showForegroundLetterShadows, String vertexShader, String fragmentShader)
		{
			// Switches to the application context before reading assets and the external files
			// directory. When getExternalFilesDir returns null, for example with no shared
			// storage, an empty string is passed as the path.
			context = context.getApplicationContext();
			File file = context.getExternalFilesDir(null);
				String glTextRendererPath = (file != null)?file.getAbsolutePath():"";
				// The language group comes from WallpaperUtils at construction time, so changing
				// it later does not reach the native renderer unless a new instance is built.
				NativeGlText.glTextRendererInit(context.getAssets(), glTextRendererPath, textScale, showLetterShadows, showForegroundLetterShadows, WallpaperUtils.getLanguageGroup(), vertexShader, fragmentShader);
		}
		
		@Override
		public void setSize(int width, int height)
		{
			NativeGlText.setTextShadowShiftAndRatio(width, height);
		}
		
		@Override
		public void setColors(int textColor, int shadowColor, int symbolsColor, boolean isForeground)
		{
			NativeGlText.setTextColorRenderer(textColor, shadowColor, symbolsColor, isForeground);
		}
		
		@Override
		public void setMatrix(float[] matrix)
		{
			NativeGlText.setTextVpMatrixRenderer(matrix);
		}
	}
}
