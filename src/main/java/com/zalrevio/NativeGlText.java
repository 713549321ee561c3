package com.zalrevio;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

public abstract class NativeGlText
{
	private static native long glTextRendererInit(AssetManager assetManager, String str, float textScale, boolean showLetterShadows, boolean showForegroundLetterShadows, int languageGroup, String fontName, String symbolFontName);

	private static native void setTextShadowShiftAndRatio(int shiftX, int shiftY);

	private static native void setTextVpMatrixRenderer(float[] matrix);
	    
	public static native void setTextColorRenderer(int red, int green, int blue, boolean isForegroundText);
	
	public static class GlTextRenderer extends RendererBase
	{
		/**
		 * Uses the application context so the renderer holds no activity; with no external files
		 * dir the native side gets an empty path.
		 */
		GlTextRenderer(Context context, float textScale, boolean showLetterShadows, boolean showForegroundLetterShadows, String fontName, String symbolFontName)
		{
			context = context.getApplicationContext();
			File file = context.getExternalFilesDir(null);
				String glTextRendererPath = (file != null)?file.getAbsolutePath():"";
				NativeGlText.glTextRendererInit(context.getAssets(), glTextRendererPath, textScale, showLetterShadows, showForegroundLetterShadows, WallpaperUtils.getLanguageGroup(), fontName, symbolFontName);
		}
		
		@Override
		public void setSize(int width, int height)
		{
			// Passes width and height through as the native shadow shift values.
			NativeGlText.setTextShadowShiftAndRatio(width, height);
		}
		
		@Override
		public void setColors(int textColor, int shadowColor, int symbolsColor, boolean isForeground)
		{
			// The three colors are forwarded as the native red, green and blue arguments.
			NativeGlText.setTextColorRenderer(textColor, shadowColor, symbolsColor, isForeground);
		}
		
		@Override
		public void setMatrix(float[] matrix)
		{
			NativeGlText.setTextVpMatrixRenderer(matrix);
		}
	}
}
