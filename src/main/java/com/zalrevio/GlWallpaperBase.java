/*
 * Supplies live wallpaper engines that render with OpenGL ES 2. Each engine, once created, calls
 * configureEs2, which sets context version 2 and attaches the renderer that the subclass builds in
 * createRenderer.
 */
package com.zalrevio;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GlWallpaperBase extends GLWallpaperService
{
	abstract GLSurfaceView.Renderer createRenderer(EngineRenderer wallpaperEngine);
	
	@Override
	public WallpaperService.Engine onCreateEngine()
	{
		return new Es2Engine();
	}
	
	class Es2Engine extends GLEngine
	{
		private final String engineName = "ES2GLSurfaceViewEngine";
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			configureEs2(this);
		}
	}
	
	void configureEs2(EngineRenderer wallpaperEngine)
	{
		final ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// OpenGL ES 2.0 or newer is required
		if(am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000)
		{
			wallpaperEngine.setEglContextVersion(2);
			wallpaperEngine.setRenderer(createRenderer(wallpaperEngine));
		}
	}
	}
