/*
 * Provides a live wallpaper base whose engine renders OpenGL through a GLSurfaceView that draws
 * into the wallpaper surface. onCreate builds the view, so a subclass must call
 * setEglContextVersion and then setRenderer after that point. Visibility changes then pause or
 * resume GL rendering, and onDestroy shuts the view's GL thread down.
 */
package com.zalrevio;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

    public abstract class GLEngine extends Engine implements EngineRenderer {
        WallpaperGLSurfaceView glView;
        /**
         * Guards onVisibilityChanged, because GLSurfaceView's onPause and onResume need the GL
         * thread that setRenderer starts.
         */
        private boolean rendererSet;

        public GLEngine() {
            super();
        }

        @Override
        public void setRenderer(GLSurfaceView.Renderer renderer) {

            // GLSurfaceView accepts only one setRenderer call, and any EGL context version must be
            // set before it.
            glView.setRenderer(renderer);
            rendererSet = true;
        }

        @Override
        public void setEglContextVersion(int version) {
            glView.setEGLContextClientVersion(version);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glView.detach();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (rendererSet) {
                if (visible) {
                    glView.onResume();
                } else {
                    glView.onPause();
                }
            }
        }

        class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            /**
             * The view is never attached to a window, so this calls the detach hook directly to
             * stop its GL thread.
             */
            public void detach() {
                super.onDetachedFromWindow();
            }

            /**
             * Redirects the view to the engine's surface holder, so GL draws on the wallpaper
             * surface rather than on a window surface of its own.
             */
            @Override
            public SurfaceHolder getHolder() {
                return GLEngine.this.getSurfaceHolder();
            }
            @Override
            public void onPause() {
                super.onPause();
            }

            @Override
            public void onResume() {
                super.onResume();
            }
        }

    }

    interface EngineRenderer {
        void setRenderer(GLSurfaceView.Renderer renderer);

        void setEglContextVersion(int version);
    }
}
