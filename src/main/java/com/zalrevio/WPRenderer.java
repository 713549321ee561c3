/*
 * Renders a live-wallpaper scene with OpenGL ES 2.0: static native methods do the drawing, while
 * this class uploads bitmaps as textures, computes layout matrices, keeps weather, time and
 * settings state, and turns taps into activity launches. onSurfaceCreated reads preferences and
 * compiles the scene program, and onSurfaceChanged then sizes everything to the screen and passes
 * all textures and matrices to surfaceChangedNative. Each onDrawFrame applies a pending background
 * or button-texture change before calling drawFrameNative, and update runs onSecondTick once per
 * wall-clock second. Most setters store a value, forward it to native code and persist it through
 * SettingsManager; in default launcher mode, layout is also broadcast to the launcher.
 */
package com.zalrevio;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.weather.WeatherChecker;
import app.weather.WeatherData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Nearly all state lives in plain fields without locking. GL work such as texture uploads must run
 * on the render thread that calls the Renderer callbacks. Setters such as requestBackgroundChange,
 * requestRedraw and requestForcedWeatherUpdate only raise flags, which onDrawFrame and
 * onSecondTick act on later. The view is held through a WeakReference, so getView returns null
 * once the view has been collected, and callers such as getViewLocationOnScreen fall back to a
 * zero location.
 */
public class WPRenderer implements GLSurfaceView.Renderer {

	/**
	 * updateButtonCounters compares these package names case-insensitively with the sender of a
	 * count. A match, or any package name containing ".android.dialer", puts the count on every
	 * button whose action is 0 (dial).
	 */
	public static final String[] dialerPackages = {"com.android.phone", "com.android.server.telecom", "com.asus.contacts"};
	// Button indexes in arrays
	// 0 - call
	// 1 - message
	// 2 - folder 1
	// 3 - folder 2
	// 4 - folder 3
	// 5 - left big button
	// 6 - right big button
	// 7 - folder 4
	// 8 - folder 5
	// 9 - folder 6

	private static final String TAG = "WPRenderer";

	/**
	 * Locations of the scene program's attributes and uniforms. findShaderLocations fills them
	 * right after createProgram in onSurfaceCreated, and surfaceChangedNative receives them
	 * unchanged. A name that is absent from the shader source yields -1.
	 */
	private int aPositionLoc;
	private int aTextureLoc;
	private int uTextureUnitLoc;
	private int uVpMatrixLoc;
	private int uMMatrixLoc;
	private int uOpacityLoc;
	private int uBrightnessLoc;
	private int uSuperBrightnessLoc;
	private int uRotateEnabledLoc;
	private int uRotateBrightnessLoc;
	private int uRotateBrightnessDepthLoc;
	private int uRotateBrightnessMaxLoc;
	private int uRotateColorLoc;
	private int uRotateColorCenterLoc;
	/**
	 * Program object that createProgram creates, links and makes current. Failures are only
	 * logged, so it can be 0 or an unlinked program.
	 */
	private int glProgram;
	/**
	 * Array supplied by the holder. setupViewMatrix reads indices 0 and 2 to 9 for the camera, and
	 * setupProjection reads 10 to 15 as four divisors of the screen size plus the near and far
	 * planes. It must be set before either method runs.
	 */
	private float[] matricesParams;
	/**
	 * A direct buffer of 80 bytes, which is 20 floats of 4 bytes: four vertices of five floats
	 * each. It is in native byte order so GL can read it directly.
	 */
	private FloatBuffer vertexBuffer;
	/**
	 * Shared cache taken from ImageCache.getInstance in onSurfaceCreated. Every bitmap load goes
	 * through it, and onSurfaceChanged stops early while it is null.
	 */
	private ImageCache imageCache;
	private Context context;
	private SharedPreferences prefs;
	private boolean hasNavBar;

	private boolean shadowsEnabled = true;
	private boolean foregroundLetterShadows = false;
	private long lastFrameTime = 0L;
	private boolean pausedFlag = false;
	private boolean restartFlag = false;
	private boolean resumedFlag = false;
	private boolean visibleFlag = false;
	private int width = 0;
	private int height = 0;
	private boolean isPortrait = true;
	/**
	 * Pixel scale relative to a 1080-wide portrait or 1920-wide landscape reference, set in
	 * onSurfaceChanged. TextureSize(Bitmap) multiplies bitmap sizes by it, and layout terms such
	 * as the fixed 20-unit button shift and the tap-zone margins are multiplied by it.
	 */
	private float scaleFactor = 1.0F;
	/**
	 * Screen height divided by 1920 in portrait or by 1080 in landscape. Background texture sizes
	 * are computed against those reference heights and then multiplied by this value.
	 */
	private float backgroundScale = 1.0F;
	/**
	 * vpMatrix is projectionMatrix times viewMatrix. It is computed once in onSurfaceChanged after
	 * setupProjection, and setupViewMatrix has already filled viewMatrix in onSurfaceCreated. The
	 * text renderer and the native scene both receive vpMatrix.
	 */
	private float[] projectionMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private float[] vpMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	/**
	 * Model matrices of the back and front background layers. Each starts as identity scaled to
	 * the texture's half size, so the unit quad covers the texture's pixel size.
	 */
	private float[] backgroundMatrix = new float[16];
	private float[] frontBackgroundMatrix = new float[16];
	private float parallaxOffsetX = 0.0F;
	private float parallaxOffsetY = 0.0F;
	/**
	 * Parallax steps passed to setBackgroundNative. Every background case that sets them uses
	 * 0.04, and cases that do not set them keep the previous values.
	 */
	private float bgParallaxStepX = 0.04F;
	private float bgParallaxStepY = 0.04F;
	/**
	 * -9999 is the "no GL texture yet" marker used by every texture id field. The load methods
	 * generate a real id on first use and reuse it afterwards, so re-uploads replace the image in
	 * place.
	 */
	private int backgroundTexture = -9999;
	private int frontBackgroundTexture = -9999;
	/**
	 * Pixel sizes of the uploaded background layers. updateBackgroundOffsets and the aspect ratios
	 * sent to setBackgroundNative read them; a null size gives no offset update and an aspect of
	 * 1.
	 */
	private TextureSize backgroundSize;
	private TextureSize frontBackgroundSize;
	/**
	 * Set, together with pendingBackgroundPlace, by requestBackgroundChange from any caller. It is
	 * consumed on the render thread when onDrawFrame calls updateBackground, which copies the
	 * pending place into backgroundPlace and clears the flag.
	 */
	private boolean backgroundDirty = false;
	/**
	 * When set by a background request, the next successful updateBackground may show the
	 * dual-mode offer dialog once, then clears it.
	 */
	private boolean offerDualMode = false;
	/**
	 * Raised by requestRedraw. The next onDrawFrame re-uploads all button bitmaps for the current
	 * buttonsType into the existing texture ids and resends text colors.
	 */
	private boolean redrawNeeded = false;
	private boolean showSystemWallpaper = false;
	/**
	 * Bitmaps handed in by setCustomBackground and setDualBackground. updateBackground uploads and
	 * then recycles them, so each is used once, and later loads of the same place come from the
	 * image cache storage instead.
	 */
	private Bitmap customBackground;
	private Bitmap customFrontBitmap;
	private Bitmap customBackBitmap;
	/**
	 * Place code of the loaded background. 6 is both the default and the fallback that
	 * updateBackground switches to when a custom image cannot be uploaded.
	 */
	private int backgroundPlace = 6;
	/**
	 * Place requested by the last background change. It only becomes backgroundPlace once
	 * updateBackground accepts it.
	 */
	private int pendingBackgroundPlace = 6;
	/**
	 * Records whether the day (true) or night (false) variant of a day/night background is loaded.
	 * onSecondTick compares it with dayPeriod to schedule a reload when the period flips.
	 */
	private boolean dayTimeFlag = false;
	/**
	 * Effect settings chosen per background in updateBackground and passed to setBackgroundNative.
	 * A background case that does not assign one of these keeps the value left by the previous
	 * background.
	 */
	private boolean frontLayerEffect = false;
	private boolean flatBackgroundEffect = false;
	private boolean frontLayerGlow = false;
	/**
	 * Derived from buttonsType and wpTextColor by hasButtonsOutline, hasButtonsGlow,
	 * hasTextOutline and hasTextGlow. The glow methods also set the matching size and brightness
	 * fields as a side effect.
	 */
	private boolean buttonsOutline = false;
	private boolean buttonsGlow = false;
	private boolean textGlow = false;
	private boolean textOutline = false;
	private float bgScale = 1.0F;
	private float bgZoom = 1.0F;
	private float bgRotation = 0.0F;
	private float bgContrast = 1.0F;
	private float bgOpacity = 1.0F;
	private float bgGamma = 1.0F;
	private float bgTintStrength = 0.0F;
	private float bgBrightness = 0.5F;
	private float bgBlur = 0.0F;
	private float bgSaturation = 1.0F;
	private float buttonGlowBrightness = 1.0F;
	private float textGlowBrightness = 1.0F;
	private float bgTintPosition = 1.0F;
	private float buttonGlowSize = 1.0F;
	private float textGlowSize = 1.0F;
	private float textOpacity = 1.0F;
	/**
	 * Matrix for the light rays, built by setupLightRayMatrix from lightRaySize.
	 * lightRayMatrixReady tells the native side that it holds valid data.
	 */
	private float[] lightRayMatrix = new float[16];
	private int lightRayTexture = -9999;
	private TextureSize lightRaySize;
	/**
	 * Vertical shift and scale of the light rays: half the screen height measured in texture
	 * heights, with the shift set to the negative of the scale.
	 */
	private float lightRayTranslateY;
	private float lightRayScaleY;
	private boolean lightRayMatrixReady;
	/**
	 * Model matrices of the ten folder buttons. The base entries stay identity, and
	 * updateFolderButtonMatrices rebuilds the working and copy entries from them on every layout
	 * change.
	 */
	private float[][] folderButtonMatrices = new float[10][16];
	private float[][] folderButtonBaseMatrices = new float[10][16];
	private float[][] folderButtonMatricesCopy = new float[10][16];
	private int folderButtonTexture = -9999;
	private TextureSize folderButtonSize;
	/**
	 * Folder button size in pixels after scaleFactor; unlike regular buttons, it ignores
	 * buttonsScale.
	 */
	private int folderButtonWidth;
	private int folderButtonHeight;
	/**
	 * Sun placement: the plain matrix and a copy rotated 90 degrees about the z axis, both
	 * translated up by 0.42 of the screen height.
	 */
	private float[] sunMatrix = new float[16];
	private float[] sunRotatedMatrix = new float[16];
	private int sunTexture = -9999;
	private int sunRaysTexture = -9999;
	private int moonTexture = -9999;
	private int sunGlowTexture = -9999;
	/**
	 * Sun rotation state passed once to surfaceChangedNative and never changed here.
	 */
	private boolean sunRotating = false;
	private float sunRotation = 0.0F;
	private TextureSize sunSize;
	private float[] lightMatrix = new float[16];
	private int lightTexture = -9999;
	private TextureSize lightSize;
	private float[] cloudBackMatrix = new float[16];
	private int cloudBackTexture = -9999;
	private TextureSize cloudBackSize;
	private boolean starsVisible = true;
	/**
	 * One model matrix per star. The 150 here must match the 150-iteration loop in
	 * onSurfaceChanged and the other star arrays.
	 */
	private float[][] starMatrices = new float[150][16];
	private int starGlowTexture = -9999;
	private int starTexture = -9999;
	private TextureSize starSize;
	/**
	 * Per-star current and maximum brightness, each starting at a random value from 0.3 to 1.3.
	 */
	private float[] starBrightness = new float[150];
	private float[] starMaxBrightness = new float[150];
	/**
	 * Size of the star field in star-texture units: twice the screen width and a fifth of the
	 * screen height.
	 */
	private float starAreaWidth;
	private float starAreaHeight;
	/**
	 * Absolute times at which each star's twinkle is due, spread randomly over the first five
	 * minutes after a surface change.
	 */
	private long[] starTwinkleTimes = new long[150];
	private boolean[] starFlags = new boolean[150];
	/**
	 * Four cloud textures, each drawn in four layers; the inner index of the matrix, speed, offset
	 * and range arrays is the layer.
	 */
	private TextureSize[] cloudSizes = new TextureSize[4];
	private int[] cloudTextures = new int[]{-9999, -9999, -9999, -9999};
	private float[][][] cloudMatrices = new float[4][4][16];
	private float[][] cloudSpeeds = new float[4][4];
	private float[][] cloudOffsets = new float[4][4];
	private float[][] cloudRanges = new float[4][4];
	/**
	 * Rain matrix spanning the screen width, plus a copy stretched three times vertically that
	 * surfaceChangedNative receives separately.
	 */
	private float[] rainMatrix = new float[16];
	private float[] rainStretchedMatrix = new float[16];
	private int rainTexture = -9999;
	private TextureSize rainSize;
	/**
	 * Whether clouds are dimmed. setDimClouds decides it and pushes the result to native code.
	 */
	private boolean dimClouds = true;
	private TextureSize snowSize;
	private int snowTexture = -9999;
	/**
	 * Sixty snowflakes with scales from 1 to 3.95. The X and Y ranges are divided by each flake's
	 * scale so translations cover the same screen area.
	 */
	private float[][] snowMatrices = new float[60][16];
	private float[] snowOffsetsY = new float[60];
	private float[] snowOffsetsX = new float[60];
	private float snowOpacity;
	private float snowOpacityVariance;
	private float[] snowRangesY = new float[60];
	private float[] snowRangesX = new float[60];
	/**
	 * Three droplet textures with two instances each, at scales 0.75 and 1.0. The appear and fade
	 * times are absolute milliseconds.
	 */
	private TextureSize[] dropletSizes = new TextureSize[3];
	private int[] dropletTextures = new int[]{-9999, -9999, -9999};
	private float[][][] dropletMatrices = new float[3][2][16];
	private float[][][] dropletBaseMatrices = new float[3][2][16];
	private float[] dropletRangesX = new float[3];
	private float[] dropletRangesY = new float[3];
	private long[][] dropletAppearTimes = new long[3][2];
	private long[][] dropletFadeTimes = new long[3][2];
	/**
	 * Forty dust particles with random position, rotation, direction, spin and speed. Their scale
	 * grows with the index from 0.1 to 0.49.
	 */
	private TextureSize particleSize;
	private int particleTexture = -9999;
	private float[] particleMatrix = new float[16];
	private float[] particleY = new float[40];
	private float[] particleX = new float[40];
	private float particleOpacity;
	private float[] particleScales = new float[40];
	private float[] particleRotations = new float[40];
	private float[] particleDirectionsX = new float[40];
	private float[] particleBaseMatrix = new float[16];
	private float[] particleDirectionsY = new float[40];
	private float[] particleSpeeds = new float[40];
	private float[] particleSpins = new float[40];
	/**
	 * Three lightning textures with two instances each, the second one mirrored. Their fade times
	 * start in the past and their appear times within the next 40 seconds.
	 */
	private TextureSize[] thunderSizes = new TextureSize[3];
	private int[] thunderTextures = new int[]{-9999, -9999, -9999};
	private float[][][] thunderMatrices = new float[3][2][16];
	private float[][][] thunderBaseMatrices = new float[3][2][16];
	private float[] thunderRangesX = new float[3];
	private float[] thunderRangesY = new float[3];
	private long[][] thunderAppearTimes = new long[3][2];
	private long[][] thunderFadeTimes = new long[3][2];
	/**
	 * Extra text spacing chosen by updateColorAndFonts in scaled pixels. It is 0 at font size mode
	 * 0 except in the fontWeight 2 branch.
	 */
	private float textPaddingX = 0.0F;
	private float textPaddingY = 0.0F;
	/**
	 * Button style code that selects the bitmaps in the getButton*Bitmap switches and the outline,
	 * glow and flare settings. The default 602 is also used when nothing is stored in preferences.
	 */
	private int buttonsType = 602;
	/**
	 * Flare sizes set by updateFlareSizes: 70 and 4 for the flat types, 150 and 9 otherwise.
	 */
	private int flareSize = 70;
	private int flareGlowSize = 4;
	/**
	 * Per-button model matrices; index meanings are listed above. buttonBaseMatrices stays
	 * identity and is cloned before every translation and scale.
	 */
	private float[][] buttonMatrices = new float[10][16];
	private float[][] buttonBaseMatrices = new float[10][16];
	private int buttonTexture = -9999;
	private int buttonOverlayTexture = -9999;
	private int bigButtonTexture = -9999;
	private int buttonShadowTexture = -9999;
	private int bigButtonShadowTexture = -9999;
	private TextureSize buttonSize;
	/**
	 * Button pixel sizes from TextureSize, so already multiplied by scaleFactor. They are used for
	 * layout, tap areas and the native side.
	 */
	private int buttonWidth;
	private int buttonHeight;
	private TextureSize bigButtonSize;
	private int bigButtonWidth;
	private int bigButtonHeight;
	/**
	 * Button centers in pixels relative to the screen center, with y pointing up, as computed by
	 * updateButtonMatrices.
	 */
	private float[] buttonOffsetX = new float[10];
	private float[] buttonOffsetY = new float[10];
	/**
	 * Titles as configured. displayedButtonTitles holds the shown form with a counter suffix,
	 * built by updateButtonTitle.
	 */
	private String[] buttonTitles = new String[10];
	private String[] displayedButtonTitles = new String[10];
	/**
	 * Title style per button: 0 for no counter, 1 for a counter with wpTextColor 0, 2 for a
	 * counter with any other wpTextColor.
	 */
	private int[] buttonTitleTypes = new int[10];
	/**
	 * Tap rectangles in screen pixels with y pointing down, built by updateButtonTapAreas. Bounds
	 * are exclusive in handleButtonTap.
	 */
	private float[] buttonXMins = new float[10];
	private float[] buttonXMaxs = new float[10];
	private float[] buttonYMins = new float[10];
	private float[] buttonYMaxs = new float[10];
	/**
	 * Press state for a visual effect. A tap sets pressed to true and alpha to 0.3.
	 */
	private boolean[] buttonPressed = new boolean[10];
	private float[] buttonPressAlpha = new float[10];
	private boolean buttonAnimationStopped = false;
	/**
	 * Visibility groups: 01 covers buttons 0 and 1, 234 buttons 2 to 4, 789 buttons 7 to 9, and
	 * foldersButtonsVisible the big buttons 5 and 6. Default launcher mode without dual mode
	 * forces all four to false.
	 */
	private boolean buttonsVisible01 = true;
	private boolean buttonsVisible234 = true;
	private boolean buttonsVisible789 = false;
	private boolean foldersButtonsVisible = true;
	/**
	 * Action per button as onButtonPressed reads it: 0 dial, 1 messaging app, 2 the stored intent,
	 * 3 nothing, 4 all-apps. -99 matches none, so such a button leads to the settings screen.
	 */
	private int[] buttonActions = new int[]{-99, -99, -99, -99, -99, -99, -99, -99, -99, -99};
	/**
	 * Launch targets for action-2 buttons. An entry can be null, which makes the button fall
	 * through to the settings screen.
	 */
	private Intent[] buttonIntents = new Intent[10];
	// Counter shown next to the title, -999 marks a running app
	private int[] buttonCounters = new int[10];
	/**
	 * User offsets for the three portrait button lines and the landscape row, in units multiplied
	 * by scaleFactor. updateButtonMatrices subtracts (adjustment + 20) and then adds 20 back, so 0
	 * leaves a line at its base height.
	 */
	private int buttonsLine1Adjustment = 0;
	private int buttonsLine2Adjustment = 0;
	private int buttonsLine3Adjustment = 0;
	private int buttonsAlbumAdjustment = 0;
	/**
	 * Clock position as fractions of the screen and clock zoom, parsed from the "clockAdjustment"
	 * preference by setClockAdjustment.
	 */
	private float clockX = 0.5F;
	private float clockY = 0.6F;
	private float zoomClock = 0.5F;
	/**
	 * Clock tap rectangle in screen pixels with y pointing down, derived by setClockAdjustment and
	 * tested in onTap.
	 */
	private int clockBottom;
	private int clockTop;
	private int clockLeft;
	private int clockRight;
	/**
	 * Subtitles are only stored here; none of the code shown reads them back.
	 */
	private String[] buttonSubtitles = new String[10];
	/**
	 * Starts true so that the first second tick outside preview mode starts a folder-inflate
	 * thread. isCallable and onButtonPressed set it again after failures.
	 */
	private boolean foldersReloadNeeded = true;
	private InflateFoldersThread inflateFoldersThread;
	/**
	 * Owner that supplies shaders, matrix parameters, start-up time, x offsets and the weather
	 * checker, and shows toasts and dialogs.
	 */
	private final WPRendererHolder holder;
	private final WeakReference<GLSurfaceView> viewRef;
	/**
	 * Set by markWeatherChanged after new data arrives. update clears it through updateWeather,
	 * which pushes the data to native code.
	 */
	private boolean weatherChanged = false;
	/**
	 * Weather fetcher from the holder. requestWeatherUpdate fetches it again if it is still null.
	 */
	private WeatherChecker weatherChecker;
	/**
	 * True once fresh weather data has arrived or a check was not needed. While false,
	 * onSecondTick keeps retrying and updating the condition text.
	 */
	private boolean weatherUpToDate = false;
	/**
	 * Weather flags persisted in preferences and restored in the constructor, so the scene shows
	 * the last known weather right after start.
	 */
	private boolean sunVisible;
	private boolean fogVisible;
	private boolean cloudsVisible;
	private int cloudiness = 1;
	private boolean rainVisible;
	private int shower;
	private boolean snowVisible;
	private boolean thunderVisible;
	/**
	 * Six-day forecast kept for ForecastWeatherActivity. setWeatherInfo replaces the arrays with
	 * those from the new data.
	 */
	private String[] forecastDates = new String[6];
	private String[] forecastTemperaturesDay = new String[6];
	private String[] forecastTemperaturesNight = new String[6];
	private String[] forecastConditions = new String[6];
	private int[] forecastPictureCodes = new int[6];
	/**
	 * 1 means day, as the background branches read it. onSecondTick sets 2 outside sunrise to
	 * sunset, and 0 when weather has loaded without sun times. Changes are forwarded through
	 * setDayNative.
	 */
	private int dayPeriod = 1;
	/**
	 * Automatic weather update interval. 0 turns off periodic checks, but a forced update still
	 * runs.
	 */
	private int weatherUpdatePeriodMinutes = 60;
	/**
	 * Raised by requestForcedWeatherUpdate or a first start without data. The next second tick
	 * requests weather at once; requestWeatherUpdate and setWeatherInfo clear it.
	 */
	private boolean forceWeatherUpdate = false;
	/**
	 * Remembers that the current request was forced, so setWeatherInfo shows a "weather updated"
	 * toast exactly once through consumeUserWeatherRequest.
	 */
	private boolean weatherUpdateRequestedByUser = false;
	/**
	 * Time of the last successful weather data, or -1 if none was ever received. It drives
	 * staleness messages and day-period fallbacks.
	 */
	private long lastWeatherUpdateTime = -1L;
	/**
	 * Time of the last weather request. onSurfaceCreated seeds it with the last update time, and
	 * requestWeatherUpdate sets and persists it.
	 */
	private long lastWeatherCheckTime;
	/**
	 * Time of the last current-location check. requestWeatherUpdate asks for a new location check
	 * when more than 23 hours have passed.
	 */
	private long lastLocationCheckTime = 0L;
	private String weatherCondition = "";
	private String temperature = "";
	private String tomorrowTemperature = "";
	/**
	 * Sunrise and sunset as epoch milliseconds for one day. 0 means unknown, and onSecondTick then
	 * uses the polar flags or the update time instead.
	 */
	private long sunriseTime = 0L;
	private long sunsetTime = 0L;
	private boolean polarNight = false;
	private boolean polarDay = false;
	/**
	 * Moon phase from 0 to 100. updateMoonTexture maps it to one of eight drawables, and values
	 * outside the range show the full moon.
	 */
	private int moonPhase = 50;
	/**
	 * Last "tomorrow" text. updateWeather rebuilds it only when a tomorrow temperature is present,
	 * otherwise the previous text stays.
	 */
	private String tomorrowText = "";
	/**
	 * Drawable id of the loaded moon texture. -1 guarantees that the first updateMoonTexture call
	 * uploads one.
	 */
	private int moonDrawableId = -1;
	private boolean isTemperatureInC = true;
	private float touchX;
	private float touchY;
	/**
	 * Launcher scroll offset in 0..1, and the offset per page; setXOffsetStep also persists the
	 * derived screen count.
	 */
	private float xOffset;
	private float xOffsetStep;
	/**
	 * Page offset the background snaps to. bgAlpha and backgroundCentered measure the distance of
	 * xOffset from this value.
	 */
	private float snapXOffset;
	/**
	 * Page step last accepted by setXOffsetAndPageStep. setXOffset compares it with new steps to
	 * decide whether to re-snap.
	 */
	private float pageStep;
	/**
	 * True while the scroll position is near the snap page. Taps are ignored while it is false.
	 */
	private boolean backgroundCentered = true;
	/**
	 * Horizontal shift of each background layer in normalized units, computed by
	 * updateBackgroundOffsets from the scroll offset and the texture width.
	 */
	private float backgroundOffset = 0.0F;
	private float frontBackgroundOffset = 0.0F;
	/**
	 * 0 for none; a value n above 0 pins the background to page n-1 in setXOffsetAndPageStep.
	 */
	private int customMainScreen = 0;
	/**
	 * Background fade while scrolling: 1 at the snap page, falling linearly to 0 a third of a page
	 * away (setXOffset does not clamp it).
	 */
	private float bgAlpha = 1.0F;
	private boolean clockVisible = true;
	private boolean alarmVisible = true;
	private boolean dateVisible = true;
	private boolean secondsVisible = true;
	private boolean timeFormat24h = true;
	private boolean weatherConditionsVisible = true;
	private boolean weatherAnimationVisible = true;
	private boolean showOpenEffect = true;
	private boolean isDefaultLauncherMode = false;
	private boolean isPreviewMode = false;
	/**
	 * Lock-screen state refreshed every frame from KeyguardManager. It is passed to
	 * drawFrameNative and exposed as isTouchLocked.
	 */
	private boolean keyguardLocked = true;
	private final boolean isAndroidNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	private KeyguardManager keyguardManager;
	private boolean buttonsVibrate = true;
	/**
	 * Text and flare renderer, created anew in each onSurfaceChanged. The color and size updates
	 * skip it while it is null.
	 */
	private RendererBase textRenderer;
	/**
	 * Epoch second of the last onSecondTick. update runs a tick whenever the current second is
	 * larger, so 0 forces an immediate tick.
	 */
	private long lastSecond;
	private String time24hText;
	private String time12hText;
	private String ampmText;
	private String secondText;
	private String dayText;
	private String monthText;
	private String weekdayText;
	private boolean timeReady = false;
	/**
	 * Text sizes for three text roles, chosen by updateColorAndFonts from the font size mode, font
	 * and fontWeight.
	 */
	private int textSize1 = 35;
	private int textSize2 = 25;
	private int textSize3 = 25;
	/**
	 * 0 is only the "automatic" preference value. setFontWeight and updateBackground store a
	 * concrete 1 or 2 for it, or another number passed in unchanged.
	 */
	private int fontWeight = 1;
	/**
	 * Button layout multipliers chosen by updateButtonsScale from the font size mode and
	 * buttonsType: spread divides the horizontal distances, line scales line heights and scale
	 * resizes buttons.
	 */
	private float buttonsSpreadScale = 1.0F;
	private float buttonsLineScale = 1.0F;
	private float buttonsScale = 1.0F;
	/**
	 * 0 for the system sans-serif families, 1 for the play fonts; setTextColorCode sets it.
	 */
	private int font = 0;
	private String fontBold = "sans-serif-medium";
	private String fontRegular = "sans-serif";
	private String fontThin = "sans-serif-thin";
	private String fontLight = "sans-serif-light";
	/**
	 * Vertical scene offset for native code. onSurfaceChanged lowers it to -0.05 on portrait
	 * screens wider than a 0.65 aspect ratio and never sets it back.
	 */
	private float screenOffsetY = 0.1F;
	/**
	 * Only Color.WHITE or Color.BLACK is ever kept: onSurfaceCreated resets other stored values to
	 * white, and the text color codes assign only these two.
	 */
	private int textColor = Color.WHITE;
	/**
	 * Color the launcher should use. sendTextColorToLauncher derives it from textColor and the two
	 * inversion flags, and setDimClouds mode 0 reads it.
	 */
	private int launcherTextColor = Color.WHITE;
	private boolean contrastText = false;
	private int themeCode = 1;
	private boolean launcherInvertedColor = false;
	private boolean wallpaperInvertedColor = false;
	/**
	 * Values last broadcast to the launcher. -9999 ensures that the first call always sends.
	 */
	private int lastSentTextColor = -9999;
	private int lastSentThemeCode = -9999;
	private boolean lastSentLauncherInverted = false;
	private boolean lastSentWallpaperInverted = false;
	/**
	 * Wallpaper text style: 0 plain, 1, 2 and 4 outlined, 3 and 5 glowing, as hasTextOutline and
	 * hasTextGlow read it. It also affects counter title types and font choice.
	 */
	private int wpTextColor = 3;
	/**
	 * Theme code of the text colors, persisted as a string preference; setTextColorCode expands it
	 * into colors, fonts and styles.
	 */
	private int textColorCode = 7;
	private String nextAlarm = "";
	/**
	 * True while onSurfaceCreated or onSurfaceChanged run, and left true by an onSurfaceChanged
	 * that stops early. clearImageCache refuses to clear and updateWeather skips the moon upload
	 * while it is set.
	 */
	private boolean surfaceUpdating = true;
	/**
	 * When set, the end of onSurfaceChanged calls onCacheInit on the image cache and clears the
	 * flag.
	 */
	private boolean preloadPending = false;
	private long textUpdateTime;
	private long flareUpdateTime;

	/**
	 * Restores persisted button, weather and forecast state, so the first frames show the last
	 * known data before any network request. With no preferences it keeps all field defaults and
	 * does not start the native renderer. Non-numeric values in the string-stored period
	 * preference throw NumberFormatException.
	 */
	WPRenderer(WPRendererHolder holder, GLSurfaceView view, Context context, boolean isDefaultLauncherMode, boolean isPreviewMode) {
		this.holder = holder;
		viewRef = new WeakReference<>(view);
		this.context = context;
		this.isDefaultLauncherMode = isDefaultLauncherMode;
		this.isPreviewMode = isPreviewMode;
		weatherChecker = holder.getWeatherChecker();
		// In an app process the main thread's id equals the process id, so a mismatch means
		// construction on another thread; this is only logged.
		if (android.os.Process.myTid() != android.os.Process.myPid()) {
			Log.e(TAG, "WPRenderer: not main thread: " + android.os.Process.myPid() + "-" + android.os.Process.myTid());
		}
		prefs = SettingsManager.getPrefs();
		if (prefs == null) {
			return;
		}
		backgroundPlace = prefs.getInt("backgroundBitmapPlace", 6);
		weatherUpdatePeriodMinutes = Integer.parseInt(prefs.getString("weatherAutoUpdatePeriodString", "60"));
		buttonTitles = WallpaperUtils.getButtonTitles(context, prefs);
		buttonActions = WallpaperUtils.getButtonActionTypes(context, prefs);
		buttonsLine1Adjustment = prefs.getInt("buttonsLine1Adjustment", 0);
		buttonsLine2Adjustment = prefs.getInt("buttonsLine2Adjustment", 0);
		buttonsLine3Adjustment = prefs.getInt("buttonsLine3Adjustment", 0);
		buttonsAlbumAdjustment = prefs.getInt("buttonsAlbumAdjustment", 0);
		buttonSubtitles = WallpaperUtils.getButtonSubtitles(context, prefs);
		buttonIntents = WallpaperUtils.getButtonIntents(context, prefs);
		weatherCondition = prefs.getString("weatherCondition", "");
		temperature = prefs.getString("temperature", "");
		tomorrowTemperature = prefs.getString("tomorrowTemperature", "");
		sunriseTime = prefs.getLong("sunrise", 0L);
		sunsetTime = prefs.getLong("sunset", 0L);
		polarNight = prefs.getBoolean("polarNight", false);
		polarDay = prefs.getBoolean("polarDay", false);
		moonPhase = prefs.getInt("moonphase", 50);
		sunVisible = prefs.getBoolean("sunVisible", false);
		fogVisible = prefs.getBoolean("fogVisible", false);
		cloudsVisible = prefs.getBoolean("cloudsVisible", false);
		cloudiness = prefs.getInt("cloudiness", 1);
		rainVisible = prefs.getBoolean("rainVisible", false);
		shower = prefs.getInt("shower", 1);
		snowVisible = prefs.getBoolean("snowVisible", false);
		thunderVisible = prefs.getBoolean("thunderVisible", false);
		lastWeatherUpdateTime = prefs.getLong("lastTimeWhenWeatherUpdated", -1L);
		// The start-up time doubles as the default. When no location check was ever stored, the
		// default equals it exactly, and it is saved so the 23-hour location interval counts from
		// this first start.
		long startTime = holder.getStartUpTimestamp();
		lastLocationCheckTime = prefs.getLong("lastTimeWhenWeatherCurrentLocationChecked", startTime);
		if (lastLocationCheckTime == startTime) {
			saveLocationCheckTime(lastLocationCheckTime);
		}
		// Six forecast slots are read under indexed keys, such as "dates0" to "dates5"; picture
		// codes default to -9999 when missing.
		for (int i = 0; i < 6; i++) {
			forecastDates[i] = prefs.getString("dates" + i, "");
			forecastTemperaturesDay[i] = prefs.getString("temperaturesDay" + i, "");
			forecastTemperaturesNight[i] = prefs.getString("temperaturesNight" + i, "");
			forecastConditions[i] = prefs.getString("conditions" + i, "");
			forecastPictureCodes[i] = prefs.getInt("pictureCodes" + i, -9999);
		}
		isTemperatureInC = prefs.getBoolean("isTemperatureInC", true);
		// Native renderer state is set up only when this is the default launcher or no launcher is
		// running; otherwise the surface callbacks also return early.
		if (isDefaultLauncherMode || !WallpaperUtils.isLauncherRunning(context)) {
			initNativeRenderer(isPreviewMode);
		}
	}

	/**
	 * Uploads a bitmap into the given texture id, generating one when the id is -9999, with linear
	 * filtering both ways. Callers assign the result back to their field, so a null bitmap turns
	 * that field into -9999 and the next load generates a fresh id. The bitmap is not recycled
	 * here.
	 */
	private int loadTexture(Bitmap bitmap, int texture) {
		if (bitmap == null) {
			Log.e(TAG, "Trying to load a null bitmap (1) ", new Throwable());
			return -9999;
		}
		if (texture == -9999) {
			texture = generateTexture();
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Setting filtering
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Load the bitmap into the bound texture.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return texture;
	}

	/**
	 * Rebuilds the shown title from the stored title and counter and pushes it to native code.
	 * Example: title "Messages" with counter 5 becomes "Messages 5" with type 2 when wpTextColor
	 * is non-zero. A counter of 0 or below, other than -999, shows the plain title with type 0. A
	 * null title is sent as an empty string.
	 */
	private void updateButtonTitle(int index) {
		if (index < 0 || index >= 10) {
			Log.e(TAG, "setButtonTitle: out of index " + index);
			return;
		}
		displayedButtonTitles[index] = buttonTitles[index];
		int counter = buttonCounters[index];
		if (counter > 0 || counter == -999) {
			displayedButtonTitles[index] = formatButtonTitle(displayedButtonTitles[index], counter);
			buttonTitleTypes[index] = wpTextColor == 0 ? 1 : 2;
		} else {
			buttonTitleTypes[index] = 0;
		}
		if (displayedButtonTitles[index] == null) {
			displayedButtonTitles[index] = "";
		}
		setButtonTitleNative(index, displayedButtonTitles[index], buttonTitleTypes[index]);
	}

	private void showLongToast(int messageId) {
		holder.showToast(messageId, true);
	}

	/**
	 * Truncates the title so the counter fits, giving at most 14 characters: 12+2 for one digit,
	 * 11+3 for two digits, 10+4 for "99+". Example: "Notifications" with 150 becomes "Notificati
	 * 99+", and with 42 becomes "Notificatio 42". For -999 the title gets " *" after 11
	 * characters, except with wpTextColor 0, where it is returned untouched.
	 */
	private String formatButtonTitle(String title, int counter) {
		if (counter == -999) {
			if (wpTextColor != 0) {
				if (title.length() > 11) {
					title = title.substring(0, 11);
				}
				title = title + " *";
			}
			return title;
		}
		if (counter > 99) {
			return (title.length() > 10 ? title.substring(0, 10) : title) + " 99+";
		}
		if (counter > 9) {
			if (title.length() > 11) {
				title = title.substring(0, 11);
			}
		} else if (title.length() > 12) {
			title = title.substring(0, 12);
		}
		return title + " " + counter;
	}

	/**
	 * Maps the scroll offset (0..1) to a layer shift in normalized units, in proportion to how
	 * much wider the texture is than the screen. Example: texture 2160 wide on a 1080 screen gives
	 * +0.5 at offset 0, 0 at 0.5 and -0.5 at 1. A texture no wider than the screen gives 0 or a
	 * reversed shift. Each layer uses its own width, and a null size leaves its offset unchanged.
	 */
	private void updateBackgroundOffsets(float offset) {
		TextureSize size = backgroundSize;
		if (size != null) {
			int textureWidth = size.width;
			backgroundOffset = (0.5F - offset) * (textureWidth - width) / textureWidth * 2.0F;
		}
		TextureSize frontSize = frontBackgroundSize;
		if (frontSize != null) {
			int textureWidth = frontSize.width;
			frontBackgroundOffset = (0.5F - offset) * (textureWidth - width) / textureWidth * 2.0F;
		}
	}

	private void showShortToast(int messageId) {
		holder.showToast(messageId, false);
	}

	/**
	 * Exclusive bounds test against the tap rectangle from updateButtonTapAreas. A hit marks the
	 * press, launches the button's action in Java and tells native code to animate it.
	 */
	private void handleButtonTap(int index) {
		if (touchX > buttonXMins[index] && touchX < buttonXMaxs[index]
				&& touchY > buttonYMins[index] && touchY < buttonYMaxs[index]) {
			buttonPressed[index] = true;
			buttonPressAlpha[index] = 0.3F;
			onButtonPressed(index);
			onButtonPressedNative(index);
		}
	}

	/**
	 * Only one folder-inflate thread runs at a time. If one is still alive, the reload flag is set
	 * again so the next second tick tries once more.
	 */
	private void startInflateFoldersThread() {
		// Reads the field once so the state check and the later replacement refer to the same
		// thread object.
		Thread thread = inflateFoldersThread;
		Thread.State state = thread == null ? null : thread.getState();
		if (state != null && state != Thread.State.TERMINATED) {
			foldersReloadNeeded = true;
			return;
		}
		inflateFoldersThread = new InflateFoldersThread();
	}

	/**
	 * Runs once per second from update. In order: it restores button groups in default launcher
	 * mode, recomputes the day period, schedules day/night background swaps, triggers weather
	 * requests and stale-weather texts, starts a folder reload if flagged, and refreshes clock
	 * texts. Preview mode skips the day-period, weather and folder steps.
	 */
	private void onSecondTick(long now) {
		if (isDefaultLauncherMode) {
			// With dual mode active, only hidden groups re-read their preference, so this can turn
			// a group on but never off. changed is true when any group became visible, and only
			// then are the launcher and native code told. Without dual mode all groups are hidden
			// each tick without notifying anyone.
			if (WallpaperUtils.isDualModeActive(context)) {
				boolean changed;
				if (!buttonsVisible01) {
					changed = prefs.getBoolean("buttonsVisible01", true);
					buttonsVisible01 = changed;
				} else {
					changed = false;
				}
				if (!buttonsVisible234) {
					buttonsVisible234 = prefs.getBoolean("buttonsVisible234", true);
					if (!changed) {
						changed = buttonsVisible234;
					}
				}
				if (!buttonsVisible789) {
					buttonsVisible789 = prefs.getBoolean("buttonsVisible789", false);
					if (!changed) {
						changed = buttonsVisible789;
					}
				}
				if (!foldersButtonsVisible) {
					foldersButtonsVisible = prefs.getBoolean("foldersButtonsVisible", true);
					if (!changed) {
						changed = foldersButtonsVisible;
					}
				}
				if (changed) {
					sendButtonsVisibilityToLauncher();
					setButtonsVisibleNative(buttonsVisible01, buttonsVisible234, buttonsVisible789, foldersButtonsVisible);
				}
			} else {
				foldersButtonsVisible = false;
				buttonsVisible789 = false;
				buttonsVisible234 = false;
				buttonsVisible01 = false;
			}
		}
		int previousDayPeriod = dayPeriod;
		if (!isPreviewMode) {
			// Daytime is strictly between sunrise and sunset; once today's sunset passes, it stays
			// night until new sun times arrive. Without sun times, polar flags decide, or the
			// period is 1 before any weather was loaded and 0 after.
			if (sunsetTime != 0L) {
				long timeZoneOffset = TimeZone.getDefault().getOffset(now);
				long localSunrise = sunriseTime + timeZoneOffset;
				long localNow = now + timeZoneOffset;
				dayPeriod = localSunrise < localNow && localNow < sunsetTime + timeZoneOffset ? 1 : 2;
			} else if (!polarDay && !polarNight) {
				dayPeriod = lastWeatherUpdateTime == -1L ? 1 : 0;
			} else {
				dayPeriod = polarDay ? 1 : 2;
			}
		}
		if (dayPeriod != previousDayPeriod) {
			setDayNative(dayPeriod);
		}
		int place = backgroundPlace;
		// Day and night variants of dynamic backgrounds
		if (place == 10014 || place == 100004 || place == 100007 || place == 100010 || place == 100013) {
			// A background with day and night variants reloads when the loaded variant
			// (dayTimeFlag) disagrees with the period: day while the night variant shows, or any
			// non-day period while the day variant shows.
			if (dayPeriod == 1 && !dayTimeFlag || dayPeriod != 1 && dayTimeFlag) {
				backgroundDirty = true;
				pendingBackgroundPlace = place;
			}
		}
		if (!isPreviewMode) {
			// Three triggers request weather: the period passed since the last check, a forced
			// update, or data older than the period while not up to date with at least 15 s since
			// the last check. Example: a 60-minute period gives 3,600,000 ms. A period of 0 only
			// allows the forced trigger.
			long lastCheck = lastWeatherCheckTime;
			int period = weatherUpdatePeriodMinutes;
			long periodMillis = period * 60000L;
			if (lastCheck + periodMillis < now && period != 0 || forceWeatherUpdate
					|| !weatherUpToDate && now > lastWeatherUpdateTime + periodMillis && period != 0 && now > lastCheck + 15000L) {
				// The "update requested" toast is skipped on the very first load (no data yet),
				// where the request is automatic.
				if (forceWeatherUpdate && lastWeatherUpdateTime != -1L) {
					showShortToast(StringIds.weatherUpdateRequested);
				}
				requestWeatherUpdate(false);
				weatherUpToDate = false;
			}
		}
		if (!weatherUpToDate && !isPreviewMode && weatherUpdatePeriodMinutes != 0) {
			WeatherChecker checker = weatherChecker;
			// A checker status of 2 switches the condition text to the offline string.
			if (checker != null && checker.getStatus() == 2) {
				weatherCondition = context.getString(StringIds.weatherOffline);
			}
			// Every two minutes without fresh data, the condition text is replaced and weather
			// requested again: "not loaded" if none was ever received, or "not updated for N
			// hours" once the data is more than 12 hours old. Example: data 30 hours old gives N =
			// 30.
			if (lastWeatherCheckTime + 120000L < now) {
				long lastUpdate = lastWeatherUpdateTime;
				if (lastUpdate == -1L) {
					weatherCondition = context.getString(StringIds.weatherNotLoaded);
				} else if (lastUpdate < now - 43200000L) {
					weatherCondition = context.getString(StringIds.weatherNotUpdatedFor) + " "
							+ context.getString(StringIds.weatherHours, (int) ((now - lastWeatherUpdateTime) / 3600000L));
				}
				requestWeatherUpdate(false);
			}
		}
		// The flag is cleared before starting, so a busy thread or a later failure sets it again
		// for the next tick.
		if (foldersReloadNeeded && !isPreviewMode) {
			foldersReloadNeeded = false;
			startInflateFoldersThread();
		}
		updateTimeTexts(now);
	}

	/**
	 * Overlay bitmap for buttonsType from the image cache. Types without a case, such as 13, are
	 * logged with a stack trace and get overlay 1, so callers always receive an overlay from the
	 * cache.
	 */
	private Bitmap getButtonOverlayBitmap() {
		Bitmap bitmap;
		switch (buttonsType) {
			case 1:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay1);
				break;
			case 2:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay2);
				break;
			case 3:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay3);
				break;
			case 4:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay4);
				break;
			case 5:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay5);
				break;
			case 6:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay6);
				break;
			case 7:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay7);
				break;
			case 8:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay8);
				break;
			case 9:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay9);
				break;
			case 10:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay10);
				break;
			case 11:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay11);
				break;
			case 12:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay12);
				break;
			case 14:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay14);
				break;
			case 15:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay15);
				break;
			case 101:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay101);
				break;
			case 201:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay201);
				break;
			case 301:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay301);
				break;
			case 401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay401);
				break;
			case 601:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay601);
				break;
			case 602:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay602);
				break;
			case 801:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay801);
				break;
			case 1003:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay1003);
				break;
			case 1004:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay1004);
				break;
			case 1301:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay1301);
				break;
			case 1401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay1401);
				break;
			default:
				bitmap = null;
				break;
		}
		if (bitmap == null) {
			Log.e(TAG, "unexpected button type", new Throwable());
			bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonOverlay1);
		}
		return bitmap;
	}

	/**
	 * Frees cached bitmaps of every built-in background except the ones named, so only the active
	 * background stays cached. A non-null background (a built-in resource) also drops the stored
	 * custom back image. Passing null keeps the custom storage and evicts all built-in ones. The
	 * stored custom front image is kept only while backgroundPlace is 11.
	 */
	private void evictUnusedBackgrounds(Integer background, Integer frontBackground) {
		if (background != null) {
			imageCache.evictStorage();
		}
		if (background == null || background.intValue() != DrawableIds.backgroundDefault) {
			imageCache.evictResource(DrawableIds.backgroundDefault);
		}
		if (background == null || background.intValue() != DrawableIds.background2) {
			imageCache.evictResource(DrawableIds.background2);
		}
		if (background == null || background.intValue() != DrawableIds.background3) {
			imageCache.evictResource(DrawableIds.background3);
		}
		if (background == null || background.intValue() != DrawableIds.background4) {
			imageCache.evictResource(DrawableIds.background4);
		}
		if (background == null || background.intValue() != DrawableIds.background5) {
			imageCache.evictResource(DrawableIds.background5);
		}
		if (background == null || background.intValue() != DrawableIds.background6) {
			imageCache.evictResource(DrawableIds.background6);
		}
		if (background == null || background.intValue() != DrawableIds.background10012) {
			imageCache.evictResource(DrawableIds.background10012);
		}
		if (background == null || background.intValue() != DrawableIds.background10004) {
			imageCache.evictResource(DrawableIds.background10004);
		}
		if (background == null || background.intValue() != DrawableIds.background10005) {
			imageCache.evictResource(DrawableIds.background10005);
		}
		if (background == null || background.intValue() != DrawableIds.background10006) {
			imageCache.evictResource(DrawableIds.background10006);
		}
		if (background == null || background.intValue() != DrawableIds.background7) {
			imageCache.evictResource(DrawableIds.background7);
		}
		if (background == null || background.intValue() != DrawableIds.background8) {
			imageCache.evictResource(DrawableIds.background8);
		}
		if (background == null || background.intValue() != DrawableIds.background9) {
			imageCache.evictResource(DrawableIds.background9);
		}
		if (background == null || background.intValue() != DrawableIds.background10010) {
			imageCache.evictResource(DrawableIds.background10010);
		}
		if (background == null || background.intValue() != DrawableIds.background10013) {
			imageCache.evictResource(DrawableIds.background10013);
		}
		if (background == null || background.intValue() != DrawableIds.background10011) {
			imageCache.evictResource(DrawableIds.background10011);
		}
		if (background == null || background.intValue() != DrawableIds.background14) {
			imageCache.evictResource(DrawableIds.background14);
		}
		if (background == null || background.intValue() != DrawableIds.background15) {
			imageCache.evictResource(DrawableIds.background15);
		}
		if (background == null || background.intValue() != DrawableIds.background16) {
			imageCache.evictResource(DrawableIds.background16);
		}
		if (background == null || background.intValue() != DrawableIds.background17) {
			imageCache.evictResource(DrawableIds.background17);
		}
		if (background == null || background.intValue() != DrawableIds.background12) {
			imageCache.evictResource(DrawableIds.background12);
		}
		if (backgroundPlace != 11) {
			imageCache.evictStorageFront();
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background10012Front) {
			imageCache.evictResource(DrawableIds.background10012Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background10004Front) {
			imageCache.evictResource(DrawableIds.background10004Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background10005Front) {
			imageCache.evictResource(DrawableIds.background10005Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background10006Front) {
			imageCache.evictResource(DrawableIds.background10006Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background7Front) {
			imageCache.evictResource(DrawableIds.background7Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background8Front) {
			imageCache.evictResource(DrawableIds.background8Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background9Front) {
			imageCache.evictResource(DrawableIds.background9Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background10010Front) {
			imageCache.evictResource(DrawableIds.background10010Front);
		}
		if (frontBackground == null || frontBackground.intValue() != DrawableIds.background10013Front) {
			imageCache.evictResource(DrawableIds.background10013Front);
		}
		if (frontBackground != null && frontBackground.intValue() == DrawableIds.background10011Front) {
			return;
		}
		imageCache.evictResource(DrawableIds.background10011Front);
	}

	/**
	 * Chooses font families, three text sizes and padding from wpTextColor, font, fontWeight and
	 * the global font size mode, then pushes them and the text color to native code. Example: size
	 * mode 2 with font 0 gives sizes 42, 33, 33 and padding 7.2 × scaleFactor. Size modes other
	 * than 0 to 2 leave sizes and padding as they were.
	 */
	private void updateColorAndFonts() {
		int sizeMode = WallpaperUtils.getFontSizeMode();
		float padding = 0.0F;
		// Styled text (wpTextColor not 0) always uses the sans-serif families and ignores
		// fontWeight.
		if (wpTextColor != 0) {
			fontBold = "sans-serif-medium";
			fontRegular = "sans-serif";
			fontThin = "sans-serif-light";
			fontLight = "sans-serif";
			if (sizeMode == 0) {
				textSize1 = 35;
				textSize2 = 25;
				textPaddingY = 0.0F;
				textPaddingX = 0.0F;
				textSize3 = font == 0 ? 25 : 23;
			} else if (sizeMode == 1) {
				textSize1 = 35;
				int size = font == 0 ? 30 : 26;
				textSize3 = size;
				textSize2 = size;
				if (font == 0) {
					padding = scaleFactor * 3.6000001F;
				}
				textPaddingY = padding;
				textPaddingX = padding;
			} else if (sizeMode == 2) {
				textSize1 = font == 0 ? 42 : 35;
				int size = font == 0 ? 33 : 30;
				textSize3 = size;
				textSize2 = size;
				if (font == 0) {
					padding = scaleFactor * 7.2000003F;
				}
				textPaddingY = padding;
				textPaddingX = padding;
			}
		} else {
			// Plain text (wpTextColor 0) takes the play fonts for font 1; the later font 0
			// branches overwrite only the families for font 0.
			if (font == 1) {
				fontRegular = "play-bold";
				fontBold = "play-bold";
				fontThin = "play-regular";
				fontLight = "play-regular";
			}
			if (fontWeight == 0 || fontWeight == 1) {
				if (sizeMode == 0) {
					textSize1 = 35;
					textSize2 = 25;
					textPaddingY = 0.0F;
					textPaddingX = 0.0F;
					textSize3 = font == 0 ? 25 : 23;
				} else if (sizeMode == 1) {
					textSize1 = 35;
					int size = font == 0 ? 30 : 26;
					textSize3 = size;
					textSize2 = size;
					if (font == 0) {
						padding = scaleFactor * 3.6000001F;
					}
					textPaddingY = padding;
					textPaddingX = padding;
				} else if (sizeMode == 2) {
					textSize1 = font == 0 ? 42 : 35;
					int size = font == 0 ? 33 : 30;
					textSize3 = size;
					textSize2 = size;
					if (font == 0) {
						padding = scaleFactor * 7.2000003F;
					}
					textPaddingY = padding;
					textPaddingX = padding;
				}
				if (font == 0) {
					fontRegular = sizeMode == 2 ? "sans-serif-light" : "sans-serif";
					fontBold = sizeMode == 2 ? "sans-serif-condensed" : "sans-serif-medium";
					fontThin = "sans-serif-thin";
					fontLight = "sans-serif-light";
				}
			} else if (fontWeight == 2) {
				// In fontWeight 2 at size mode 0, textSize1 keeps its current value while the
				// other sizes and a spacing of +2 or -2 × scaleFactor are set.
				if (sizeMode == 0) {
					if (font == 0) {
						fontRegular = "sans-serif-condensed";
						fontBold = "sans-serif-medium";
					}
					textSize2 = font != 0 ? 23 : 26;
					float spacing = font == 0 ? scaleFactor * 2.0F : scaleFactor * -2.0F;
					textPaddingX = textPaddingY = spacing;
					textSize3 = font == 0 ? 25 : 23;
				} else if (sizeMode == 1) {
					if (font == 0) {
						fontRegular = "sans-serif";
						fontBold = "sans-serif-medium";
					}
					textSize1 = 35;
					int size = font == 0 ? 30 : 26;
					textSize3 = size;
					textSize2 = size;
					if (font == 0) {
						padding = scaleFactor * 3.6000001F;
					}
					textPaddingY = padding;
					textPaddingX = padding;
				} else if (sizeMode == 2) {
					if (font == 0) {
						fontRegular = "sans-serif-light";
						fontBold = "sans-serif-condensed";
					}
					textSize1 = font == 0 ? 42 : 35;
					int size = font == 0 ? 33 : 30;
					textSize3 = size;
					textSize2 = size;
					if (font == 0) {
						padding = scaleFactor * 7.2000003F;
					}
					textPaddingY = padding;
					textPaddingX = padding;
				}
				if (font == 0) {
					fontThin = "sans-serif-light";
					fontLight = "sans-serif";
				}
			}
		}
		setColorAndFontsNative(textColor, fontThin, fontLight, fontRegular, fontBold, textSize1, textSize2, textSize3,
				textPaddingX, textPaddingY, contrastText);
	}

	/**
	 * Compiles both shaders, links them into glProgram and makes it current. Every failure is only
	 * logged and the steps continue, so a bad shader shows up later as invalid locations. A GL
	 * context must be current on the calling thread.
	 */
	private void createProgram(String vertexShaderSource, String fragmentShaderSource) {
		int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		if (vertexShader == 0) {
			Log.e(TAG, "ERROR: unable get vertex shader ID");
		}
		GLES20.glShaderSource(vertexShader, vertexShaderSource);
		GLES20.glCompileShader(vertexShader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "ERROR: unable vertex shader compile");
		}
		status[0] = 0;
		int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		if (fragmentShader == 0) {
			Log.e(TAG, "ERROR: unable get fragment shader ID");
		}
		GLES20.glShaderSource(fragmentShader, fragmentShaderSource);
		GLES20.glCompileShader(fragmentShader);
		GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "ERROR: unable fragment shader compile");
		}
		glProgram = GLES20.glCreateProgram();
		if (glProgram == 0) {
			Log.e(TAG, "ERROR: unable get GL program ID");
		}
		GLES20.glAttachShader(glProgram, vertexShader);
		GLES20.glAttachShader(glProgram, fragmentShader);
		GLES20.glLinkProgram(glProgram);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(glProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == 0) {
			Log.e(TAG, "ERROR: unable get GL program link");
		}
		GLES20.glUseProgram(glProgram);
	}

	/**
	 * The vertex quad spans -1 to 1, so scaling by half the texture size makes it cover exactly
	 * the texture's pixel size.
	 */
	private void scaleToTexture(float[] matrix, TextureSize size) {
		Matrix.scaleM(matrix, 0, size.width / 2.0F, size.height / 2.0F, 1.0F);
	}

	/**
	 * Forwards the text color with its opposite as the second color. Only white and black have a
	 * case; any other color leaves the renderer unchanged.
	 */
	private void updateTextRendererColors() {
		RendererBase renderer = textRenderer;
		if (renderer != null) {
			if (textColor == Color.WHITE) {
				renderer.setColors(Color.WHITE, Color.BLACK, wpTextColor, contrastText);
				return;
			}
			if (textColor == Color.BLACK) {
				renderer.setColors(Color.BLACK, Color.WHITE, wpTextColor, contrastText);
			}
		}
	}

	private boolean isCallable(Intent intent) {
		if (intent == null) {
			return false;
		}
		int count;
		try {
			// A failing query sets the folder reload flag and counts as not callable.
			count = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
		} catch (Exception e) {
			Log.e(TAG, "Error isCallable: ", e);
			foldersReloadNeeded = true;
			return false;
		}
		return count > 0;
	}

	/**
	 * Sizes the texture so its height matches the 1920 (portrait) or 1080 (landscape) reference,
	 * widening it if it would be narrower than the screen, then uploads it and recomputes its
	 * offset. Example: 1000×2000 in portrait with backgroundScale 1 on a 1080-wide screen: scale
	 * 0.96 gives width 960, widened by 1.125 to 1080×2160. Returns false for null or empty
	 * bitmaps, which lets updateBackground fall back.
	 */
	private boolean loadBackgroundTexture(Bitmap bitmap) {
		if (bitmap == null) {
			Log.e(TAG, "Trying to load a null bitmap (2) ", new Throwable());
			return false;
		}
		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		if (bitmapHeight <= 0 || bitmapWidth <= 0) {
			return false;
		}
		float scale = (isPortrait ? 1920.0F : 1080.0F) / bitmapHeight;
		float sourceWidth = bitmapWidth;
		float scaledWidth = scale * sourceWidth * backgroundScale;
		float screenWidth = width;
		if (scaledWidth < screenWidth) {
			scale *= screenWidth / scaledWidth;
		}
		backgroundSize = new TextureSize(Math.round(sourceWidth * scale), Math.round(bitmapHeight * scale), backgroundScale);
		if (backgroundTexture == -9999) {
			backgroundTexture = generateTexture();
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		backgroundMatrix = createIdentityMatrix(backgroundSize);
		scaleToTexture(backgroundMatrix, backgroundSize);
		updateBackgroundOffsets(xOffset);
		setBackgroundXOffsetNative(backgroundOffset, frontBackgroundOffset, bgAlpha, backgroundCentered);
		return true;
	}

	/**
	 * Returns a fresh identity matrix each call, so callers can transform it without touching
	 * other matrices.
	 */
	private float[] createIdentityMatrix(TextureSize size) {
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		return matrix;
	}

	/**
	 * Orthographic projection from the screen size divided by four parameters. Example: height
	 * 1920 with parameters 10 and 11 equal to 2 gives bottom -960 and top 960, so one unit is one
	 * pixel centered on the screen.
	 */
	private void setupProjection() {
		float[] params = matricesParams;
		float bottom = -height / params[10];
		float top = height / params[11];
		float left = -width / params[12];
		float right = width / params[13];
		Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, params[14], params[15]);
	}

	/**
	 * Stores the page step and persists the screen count as 1 + round(1/step). Example: 0.25 gives
	 * 5 screens; 0 or a negative step gives 1.
	 */
	private void setXOffsetStep(float step) {
		xOffsetStep = step;
		SettingsManager.putIntPref("screensCount", step > 0.0F ? 1 + Math.round(1.0F / step) : 1);
	}

	/**
	 * Maps the phase to one of eight moon drawables and uploads it only when the drawable changes
	 * or force is set. Example: 50 gives full, 25 first quarter, 3 or 97 new, 150 full.
	 * onSurfaceChanged passes true so the texture exists in the current GL context.
	 */
	private void updateMoonTexture(boolean force) {
		int phase = moonPhase;
		int drawableId;
		if (phase < 0 || phase > 100) {
			drawableId = DrawableIds.moonFull;
		} else if (phase < 7 || phase > 93) {
			drawableId = DrawableIds.moonNew;
		} else if (phase < 19) {
			drawableId = DrawableIds.moonWaxingCrescent;
		} else if (phase < 32) {
			drawableId = DrawableIds.moonFirstQuarter;
		} else if (phase < 44) {
			drawableId = DrawableIds.moonWaxingGibbous;
		} else if (phase < 57) {
			drawableId = DrawableIds.moonFull;
		} else if (phase < 69) {
			drawableId = DrawableIds.moonWaningGibbous;
		} else if (phase < 82) {
			drawableId = DrawableIds.moonLastQuarter;
		} else {
			drawableId = DrawableIds.moonWaningCrescent;
		}
		if (force || drawableId != moonDrawableId) {
			moonDrawableId = drawableId;
			Bitmap bitmap = imageCache.loadCachedResource(context, drawableId);
			moonTexture = loadTexture(bitmap, moonTexture);
			// Cache state 2 is a disabled cache, which leaves recycling to the caller.
			if (bitmap != null && imageCache.getCacheState() == 2) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Updates the location check time in memory and in preferences together.
	 */
	private void saveLocationCheckTime(long time) {
		lastLocationCheckTime = time;
		SettingsManager.putLongPref("lastTimeWhenWeatherCurrentLocationChecked", time);
		Log.i(TAG, "(weather) current location check");
	}

	/**
	 * Re-uploads into an existing texture id without generating one, so it relies on
	 * onSurfaceChanged having created the id. Null bitmaps are logged and ignored.
	 */
	private void reloadTexture(Bitmap bitmap, int texture) {
		if (bitmap == null) {
			Log.e(TAG, "Trying to load a null bitmap (3) ", new Throwable());
			return;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	private void showToast(String message) {
		holder.showToast(message, true);
	}

	/**
	 * Records and persists the check time, then asks the weather checker to fetch. A location
	 * check is included when more than 23 hours have passed or the update is forced. The forced
	 * flag is consumed here and remembered as a user request for the toast in setWeatherInfo.
	 * manual is passed through to the checker.
	 */
	private void requestWeatherUpdate(boolean manual) {
		// Without location permissions give the user a few seconds after start-up before checking
		if (weatherUpdatePeriodMinutes == 0 && !forceWeatherUpdate || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& System.currentTimeMillis() - holder.getStartUpTimestamp() < 5000L) {
			return;
		}
		lastWeatherCheckTime = System.currentTimeMillis();
		SettingsManager.putLongPref("lastTimeWhenWeatherChecked", lastWeatherCheckTime);
		if (weatherChecker == null) {
			weatherChecker = holder.getWeatherChecker();
		}
		// 82,800,000 ms is 23 hours.
		boolean checkLocation = System.currentTimeMillis() > lastLocationCheckTime + 82800000L;
		if (forceWeatherUpdate || checkLocation) {
			lastLocationCheckTime = System.currentTimeMillis();
		}
		weatherChecker.checkWeather(lastWeatherUpdateTime, holder.getStartUpTimestamp(), forceWeatherUpdate,
				prefs.getString("locationName", "").isEmpty(), checkLocation, isTemperatureInC, manual);
		if (forceWeatherUpdate) {
			weatherUpdateRequestedByUser = true;
		}
		forceWeatherUpdate = false;
	}

	/**
	 * Same sizing and upload as loadBackgroundTexture, for the front layer with its own texture id
	 * and size.
	 */
	private boolean loadFrontBackgroundTexture(Bitmap bitmap) {
		if (bitmap == null) {
			Log.e(TAG, "Trying to load a null bitmap (2) ", new Throwable());
			return false;
		}
		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		if (bitmapHeight <= 0 || bitmapWidth <= 0) {
			return false;
		}
		float scale = (isPortrait ? 1920.0F : 1080.0F) / bitmapHeight;
		float sourceWidth = bitmapWidth;
		float scaledWidth = scale * sourceWidth * backgroundScale;
		float screenWidth = width;
		if (scaledWidth < screenWidth) {
			scale *= screenWidth / scaledWidth;
		}
		frontBackgroundSize = new TextureSize(Math.round(sourceWidth * scale), Math.round(bitmapHeight * scale), backgroundScale);
		if (frontBackgroundTexture == -9999) {
			frontBackgroundTexture = generateTexture();
			// A newly generated id equal to the sun texture id would make both share one GL
			// texture, so this is logged and reported with a request to restart the renderer.
			if (frontBackgroundTexture == sunTexture) {
				Log.e(TAG, "Error: wrong texture ID, try to restart renderer" + frontBackgroundTexture, new Throwable());
				WallpaperUtils.reportError(context, "Wrong texture ID: " + frontBackgroundTexture);
			}
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frontBackgroundTexture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		frontBackgroundMatrix = createIdentityMatrix(frontBackgroundSize);
		scaleToTexture(frontBackgroundMatrix, frontBackgroundSize);
		updateBackgroundOffsets(xOffset);
		setBackgroundXOffsetNative(backgroundOffset, frontBackgroundOffset, bgAlpha, backgroundCentered);
		return true;
	}

	/**
	 * Computes button centers for the current orientation, then builds each model matrix:
	 * translated to the center plus 20 × scaleFactor and scaled to half the scaled button size.
	 * Note that -width / 2 is integer division before conversion, so width 1081 gives -540.
	 */
	private void updateButtonMatrices() {
		if (isPortrait) {
			float[] offsetX = buttonOffsetX;
			float left = -width / 2;
			float screenWidth = width;
			float spread = buttonsSpreadScale;
			// Portrait columns: buttons 0, 2, 7 at the left, 3 and 8 at the center, 1, 4, 9 at the
			// right, and the big buttons 5 and 6 at ±width/13, all divided by the spread. Example:
			// width 1080 with spread 1 puts the sides at ±340 and the big buttons at ±83.
			float sideShift = screenWidth / 5.4F / spread;
			float leftX = left + sideShift;
			offsetX[7] = leftX;
			offsetX[2] = leftX;
			offsetX[0] = leftX;
			offsetX[8] = 0.0F;
			offsetX[3] = 0.0F;
			float rightX = width / 2 - sideShift;
			offsetX[9] = rightX;
			offsetX[4] = rightX;
			offsetX[1] = rightX;
			float bigShift = screenWidth / 13.0F;
			offsetX[5] = bigShift / spread;
			offsetX[6] = -bigShift / spread;
			float[] offsetY = buttonOffsetY;
			float bottom = -height / 2;
			float screenHeight = height;
			float lineScale = buttonsLineScale;
			if (hasNavBar) {
				// Lines are counted from the bottom
				float line1 = screenHeight / 7.4F + bottom - (buttonsLine1Adjustment + 20) * scaleFactor;
				offsetY[6] = line1;
				offsetY[5] = line1;
				offsetY[1] = line1;
				offsetY[0] = line1;
				float quarter = height / 4;
				float line2 = quarter * lineScale + bottom - (buttonsLine2Adjustment + 20) * scaleFactor;
				offsetY[4] = line2;
				offsetY[3] = line2;
				offsetY[2] = line2;
				float line3 = bottom + screenHeight / 2.72F * lineScale - (buttonsLine3Adjustment + 20) * scaleFactor;
				offsetY[9] = line3;
				offsetY[8] = line3;
				offsetY[7] = line3;
			} else {
				float line1 = screenHeight / 8.5F + bottom - (buttonsLine1Adjustment + 20) * scaleFactor;
				offsetY[6] = line1;
				offsetY[5] = line1;
				offsetY[1] = line1;
				offsetY[0] = line1;
				float line2 = screenHeight / 4.5F * lineScale + bottom - (buttonsLine2Adjustment + 20) * scaleFactor;
				offsetY[4] = line2;
				offsetY[3] = line2;
				offsetY[2] = line2;
				float line3 = bottom + screenHeight / 3.05F * lineScale - (buttonsLine3Adjustment + 20) * scaleFactor;
				offsetY[9] = line3;
				offsetY[8] = line3;
				offsetY[7] = line3;
			}
		} else {
			float[] offsetX = buttonOffsetX;
			float left = -width / 2;
			float screenWidth = width;
			// Landscape puts buttons 0 to 4 in one row and both big buttons at 0.42 × width.
			// Buttons 7 to 9 keep their last offsets, and onTap never tests them in landscape.
			float outerShift = screenWidth / 8.0F;
			offsetX[0] = left + outerShift;
			float innerShift = screenWidth / 3.2F;
			offsetX[1] = left + innerShift;
			offsetX[2] = 0.0F;
			float right = width / 2;
			offsetX[3] = right - innerShift;
			offsetX[4] = right - outerShift;
			offsetX[5] = offsetX[6] = screenWidth * 0.42F;
			if (hasNavBar) {
				// With a nav bar, button i moves left by i × 1.5% of the width, and the big
				// buttons move left by 6%.
				for (int i = 0; i < 5; i++) {
					buttonOffsetX[i] -= i * 0.015F * width;
				}
				float navBarShift = width * 0.06F;
				buttonOffsetX[5] -= navBarShift;
				buttonOffsetX[6] -= navBarShift;
			}
			float[] offsetY = buttonOffsetY;
			int negativeHeight = -height;
			float line = negativeHeight / 2 + height / 7.4F - (buttonsAlbumAdjustment + 20) * scaleFactor;
			offsetY[4] = line;
			offsetY[3] = line;
			offsetY[2] = line;
			offsetY[1] = line;
			offsetY[0] = line;
			offsetY[5] = 0.0F;
			offsetY[6] = negativeHeight / 6;
		}
		for (int i = 0; i < 10; i++) {
			buttonMatrices[i] = buttonBaseMatrices[i].clone();
			Matrix.translateM(buttonMatrices[i], 0, buttonOffsetX[i], buttonOffsetY[i] + scaleFactor * 20.0F, 0.0F);
			// Big buttons 5 and 6 use the big-button size; all others use the regular size, scaled
			// by buttonsScale.
			int sizeX = i != 5 && i != 6 ? buttonWidth : bigButtonWidth;
			int sizeY = i != 5 && i != 6 ? buttonHeight : bigButtonHeight;
			float scale = buttonsScale;
			Matrix.scaleM(buttonMatrices[i], 0, sizeX * scale / 2.0F, scale * sizeY / 2.0F, 1.0F);
		}
	}

	/**
	 * Places folder buttons at the same centers as the buttons, sized by the folder bitmap without
	 * buttonsScale. The copy array gets an independent clone passed separately to native code. It
	 * must run after updateButtonMatrices so the offsets are current.
	 */
	private void updateFolderButtonMatrices() {
		for (int i = 0; i < 10; i++) {
			folderButtonMatrices[i] = folderButtonBaseMatrices[i].clone();
			Matrix.translateM(folderButtonMatrices[i], 0, buttonOffsetX[i], buttonOffsetY[i] + scaleFactor * 20.0F, 0.0F);
			Matrix.scaleM(folderButtonMatrices[i], 0, folderButtonWidth / 2.0F, folderButtonHeight / 2.0F, 1.0F);
			folderButtonMatricesCopy[i] = folderButtonMatrices[i].clone();
		}
	}

	/**
	 * Vibration happens before the preview check, so preview taps still vibrate. The alarm list
	 * opens only if some activity handles ACTION_SHOW_ALARMS, otherwise a toast explains.
	 */
	private void openAlarms() {
		if (buttonsVibrate) {
			WallpaperUtils.vibrate(context);
		}
		if (isPreviewMode) {
			showLongToast(StringIds.previewModeOnly);
			return;
		}
		Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		// FLAG_ACTIVITY_NEW_TASK is needed because the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (isCallable(intent)) {
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				showShortToast(StringIds.alarmAppNotFound);
				Log.e(TAG, "" + e, e);
			}
			return;
		}
		showShortToast(StringIds.alarmAppNotFound);
	}

	/**
	 * Camera from matricesParams: eye from indices 4 to 6, target from 0, 2 and 3, up vector from
	 * 7 to 9.
	 */
	private void setupViewMatrix() {
		float[] params = matricesParams;
		Matrix.setLookAtM(viewMatrix, 0, params[4], params[5], params[6], params[0], params[2], params[3],
				params[7], params[8], params[9]);
	}

	/**
	 * Builds the calendar provider URI ending in /time/<now in ms>, the form calendar apps use to
	 * open a given moment. With no handler or a launch failure, a toast is shown.
	 */
	private void openCalendar() {
		if (buttonsVibrate) {
			WallpaperUtils.vibrate(context);
		}
		if (isPreviewMode) {
			showLongToast(StringIds.previewModeOnly);
			return;
		}
		Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
		builder.appendPath("time");
		ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (isCallable(intent)) {
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				showShortToast(StringIds.calendarAppNotFound);
				Log.e(TAG, "" + e, e);
			}
			return;
		}
		showShortToast(StringIds.calendarAppNotFound);
	}

	/**
	 * Returns the view's screen position, or {0, 0} once the weak reference is cleared, so tap
	 * areas then assume the view sits at the screen origin.
	 */
	private int[] getViewLocationOnScreen() {
		View view = getView();
		if (view != null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			return location;
		}
		return new int[]{0, 0};
	}

	private void updateTimeTexts(long currentMillis) {
		// The pattern joins six fields with "_", so a month or weekday name containing "_" in some
		// locale would change the part count, and such a second is skipped.
		String[] parts = WallpaperUtils.formatDate("H:mm_h:mm_ss_d_MMMM_EEEE", currentMillis).split("_");
		// Important to check array size
		if (parts.length != 6) {
			return;
		}
		for (String part : parts) {
			if (part == null) {
				return;
			}
		}
		// The AM/PM marker always uses English, whatever the device locale.
		String ampm = new SimpleDateFormat("a", Locale.ENGLISH).format(currentMillis);
		if (ampm == null) {
			return;
		}
		// The 24-hour "H:mm" and 12-hour "h:mm" times are passed as the native hour and minute texts,
		// and the separate seconds part becomes the seconds text.
		time24hText = parts[0];
		// Only after all parts passed the checks are the fields replaced, so a skipped second
		// keeps the previous texts together.
		time12hText = parts[1];
		secondText = parts[2];
		dayText = parts[3];
		monthText = parts[4];
		weekdayText = parts[5];
		ampmText = ampm;
		timeReady = true;
		setTimeVariablesNative(time24hText, time12hText, ampm, secondText, dayText, monthText, weekdayText);
	}

	/**
	 * Pushes the current weather to native code and clears weatherChanged. Preview mode and null
	 * texts return without clearing it.
	 */
	private void updateWeather() {
		if (isPreviewMode || weatherCondition == null) {
			return;
		}
		String tomorrow = tomorrowTemperature;
		if (tomorrow == null || temperature == null || tomorrowText == null) {
			return;
		}
		if (!tomorrow.isEmpty()) {
			tomorrowText = context.getString(StringIds.tomorrowPrefix) + tomorrowTemperature;
		}
		// The moon upload needs the GL context, and during surface callbacks onSurfaceChanged
		// loads it itself.
		if (!surfaceUpdating) {
			updateMoonTexture(false);
		}
		weatherChanged = false;
		setWeatherNative(weatherCondition, tomorrowTemperature, temperature, tomorrowText, sunVisible, cloudsVisible,
				cloudiness, fogVisible, rainVisible, shower, snowVisible, thunderVisible);
	}

	/**
	 * Opens the forecast screen when weather was loaded at least once and at least six forecast
	 * dates exist. It passes the forecast arrays plus display codes: text color, color code, theme
	 * and inversion flag. Otherwise it shows a toast and opens the preferences with the "s110"
	 * extra.
	 */
	private void openWeatherForecast() {
		if (buttonsVibrate) {
			WallpaperUtils.vibrate(context);
		}
		if (isPreviewMode) {
			showLongToast(StringIds.previewModeOnly);
			return;
		}
		if (lastWeatherUpdateTime != -1L) {
			String[] dates = forecastDates;
			if (dates != null && dates.length >= 6) {
				Intent intent = new Intent(context, ForecastWeatherActivity.class);
				intent.putExtra("s51", getForecastTextColor());
				intent.putExtra("s44", textColorCode);
				intent.putExtra("s45", themeCode);
				intent.putExtra("s116", wallpaperInvertedColor);
				intent.putExtra("buttonsVibrate", buttonsVibrate);
				intent.putExtra("dates", forecastDates);
				intent.putExtra("temperaturesDay", forecastTemperaturesDay);
				intent.putExtra("temperaturesNight", forecastTemperaturesNight);
				intent.putExtra("conditions", forecastConditions);
				intent.putExtra("pictureCodes", forecastPictureCodes);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, "Error start activity ", e);
				}
				return;
			}
		}
		showLongToast(StringIds.forecastNotAvailable);
		Intent intent = new Intent(context, WPPreferencesActivity.class);
		intent.putExtra("s110", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Error start activity ", e);
		}
	}

	/**
	 * The quoted names must match the shader sources from the holder; a missing name returns -1
	 * and surfaceChangedNative receives that value.
	 */
	private void findShaderLocations() {
		aPositionLoc = GLES20.glGetAttribLocation(glProgram, "a_Position");
		aTextureLoc = GLES20.glGetAttribLocation(glProgram, "a_Texture");
		uTextureUnitLoc = GLES20.glGetUniformLocation(glProgram, "u_TextureUnit");
		uVpMatrixLoc = GLES20.glGetUniformLocation(glProgram, "u_VPMatrix");
		uMMatrixLoc = GLES20.glGetUniformLocation(glProgram, "u_MMatrix");
		uOpacityLoc = GLES20.glGetUniformLocation(glProgram, "u_Opacity");
		uBrightnessLoc = GLES20.glGetUniformLocation(glProgram, "u_Brightness");
		uSuperBrightnessLoc = GLES20.glGetUniformLocation(glProgram, "u_SuperBrightness");
		uRotateEnabledLoc = GLES20.glGetUniformLocation(glProgram, "u_RotateEnabled");
		uRotateBrightnessLoc = GLES20.glGetUniformLocation(glProgram, "u_RotateBrightness");
		uRotateBrightnessDepthLoc = GLES20.glGetUniformLocation(glProgram, "u_RotateBrightnessDepth");
		uRotateBrightnessMaxLoc = GLES20.glGetUniformLocation(glProgram, "u_RotateBrightnessMax");
		uRotateColorLoc = GLES20.glGetUniformLocation(glProgram, "u_RotateColor");
		uRotateColorCenterLoc = GLES20.glGetUniformLocation(glProgram, "u_RotateColorCenter");
	}

	/**
	 * Scales the light texture into a long band rotated -45 degrees, about six screen widths
	 * across, with a vertical scale adjusted by height over the larger side. It then sets
	 * lightRayScaleY to half the screen height in texture heights and shifts the band down by that
	 * amount. lightRaySize must be set first.
	 */
	private void setupLightRayMatrix() {
		lightRayMatrixReady = true;
		lightRayMatrix = createIdentityMatrix(lightRaySize);
		scaleToTexture(lightRayMatrix, lightRaySize);
		Matrix.rotateM(lightRayMatrix, 0, -45.0F, 0.0F, 0.0F, 1.0F);
		float screenWidth = width;
		float textureWidth = lightRaySize.width;
		Matrix.scaleM(lightRayMatrix, 0, 6.0F * screenWidth / textureWidth,
				screenWidth * 8.0F / textureWidth * height / Math.max(height, width), 1.0F);
		lightRayScaleY = (float) height / lightRaySize.height / 2.0F;
		lightRayTranslateY = -lightRayScaleY;
		Matrix.translateM(lightRayMatrix, 0, 0.0F, lightRayTranslateY, 0.0F);
	}

	/**
	 * Asks GL for one unused texture name; needs a current context.
	 */
	private int generateTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		return textures[0];
	}

	/**
	 * Quad corners in the order top-left, bottom-left, top-right, bottom-right at z = 1. V is 0 at
	 * the top because bitmaps upload with their first row at V = 0.
	 */
	private void createVertexBuffer() {
		float[] squareVertexData = {
				// X, Y, Z, U, V
				-1.0F, 1.0F, 1.0F, 0.0F, 0.0F, -1.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F,
				1.0F, 1.0F, 1.0F, 0.0F, 1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
		vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(squareVertexData);
	}

	/**
	 * Button bitmap for buttonsType. Unlike the other look-ups, an unknown type falls back to
	 * button 1 without logging.
	 */
	private Bitmap getButtonBitmap() {
		Bitmap bitmap;
		switch (buttonsType) {
			case 1:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button1);
				break;
			case 2:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button2);
				break;
			case 3:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button3);
				break;
			case 4:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button4);
				break;
			case 5:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button5);
				break;
			case 6:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button6);
				break;
			case 7:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button7);
				break;
			case 8:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button8);
				break;
			case 9:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button9);
				break;
			case 10:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button10);
				break;
			case 11:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button11);
				break;
			case 12:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button12);
				break;
			case 14:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button14);
				break;
			case 15:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button15);
				break;
			case 101:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button101);
				break;
			case 201:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button201);
				break;
			case 301:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button301);
				break;
			case 401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button401);
				break;
			case 601:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button601);
				break;
			case 602:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button602);
				break;
			case 801:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button801);
				break;
			case 1003:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button1003);
				break;
			case 1004:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button1004);
				break;
			case 1301:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button1301);
				break;
			case 1401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.button1401);
				break;
			default:
				bitmap = null;
				break;
		}
		return bitmap == null ? imageCache.loadCachedResource(context, DrawableIds.button1) : bitmap;
	}

	/**
	 * Frees the front layer's GL texture and resets the id to -9999, so single-layer backgrounds
	 * send -9999 to setBackgroundNative.
	 */
	private void deleteFrontBackgroundTexture() {
		if (frontBackgroundTexture != -9999) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frontBackgroundTexture);
			GLES20.glDeleteTextures(1, new int[]{frontBackgroundTexture}, 0);
			frontBackgroundTexture = -9999;
		}
	}

	/**
	 * Writes default clock and line adjustments to preferences only; the values held here stay
	 * unchanged until they are read back.
	 */
	private void resetAdjustments() {
		SettingsManager.putStringPref("clockAdjustment", "0.5,0.6,0.5");
		SettingsManager.putIntPref("buttonsLine1Adjustment", 0);
		SettingsManager.putIntPref("buttonsLine2Adjustment", 0);
		SettingsManager.putIntPref("buttonsLine3Adjustment", 0);
	}

	/**
	 * Resolves the button's action into an intent and starts it with new-task flags. Action 3 does
	 * nothing, and action 4 opens all-apps through the holder. When nothing can handle the intent,
	 * for example a null or empty one, it shows a toast and opens the settings with the button
	 * index ("s1010") so the user can pick a target.
	 */
	private void onButtonPressed(int index) {
		if (isPreviewMode) {
			showLongToast(StringIds.previewModeOnly);
			return;
		}
		if (buttonsVibrate) {
			WallpaperUtils.vibrate(context);
		}
		Intent intent = new Intent();
		int action = buttonActions[index];
		if (action == 0) {
			intent = new Intent(Intent.ACTION_DIAL);
		} else if (action == 1) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
		} else if (action == 2) {
			try {
				intent = buttonIntents[index];
			} catch (Exception e) {
				Log.e(TAG, "Error onButtonPressed: ", e);
				foldersReloadNeeded = true;
				return;
			}
		} else if (action == 3) {
			return;
		} else if (action == 4) {
			openAllApps();
			return;
		}
		if (isCallable(intent)) {
			try {
				// The flags are set on the stored intent object itself, so the entry in
				// buttonIntents keeps them.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "onButtonPressed: startActivity", e);
			}
			return;
		}
		showLongToast(StringIds.buttonAppNotFound);
		Intent settingsIntent = new Intent(context, WPPreferencesActivity.class);
		settingsIntent.putExtra("s108", true);
		settingsIntent.putExtra("s1010", index);
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			context.startActivity(settingsIntent);
		} catch (Exception e) {
			Log.e(TAG, "Error start activity intent", e);
		}
	}

	/**
	 * Sends the four visibility flags only in default launcher mode. The broadcast is limited to
	 * this package and to receivers holding the internal permission.
	 */
	private void sendButtonsVisibilityToLauncher() {
		if (!isDefaultLauncherMode) {
			return;
		}
		Intent intent = new Intent("ipc_launcher_action");
		intent.setPackage(context.getPackageName());
		intent.putExtra("buttonsVisibility", true);
		intent.putExtra("buttonsVisible01", buttonsVisible01);
		intent.putExtra("buttonsVisible234", buttonsVisible234);
		intent.putExtra("buttonsVisible789", buttonsVisible789);
		intent.putExtra("foldersButtonsVisible", foldersButtonsVisible);
		context.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
	}

	/**
	 * Several button types share one big-button shadow; unknown types are logged and use shadow 2.
	 */
	private Bitmap getBigButtonShadowBitmap() {
		Bitmap bitmap;
		switch (buttonsType) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1003:
			case 1004:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButtonShadow1);
				break;
			case 2:
			case 9:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButtonShadow2);
				break;
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 101:
			case 301:
			case 401:
			case 601:
			case 602:
			case 1301:
			case 1401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButtonShadow10);
				break;
			case 201:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButtonShadow201);
				break;
			case 801:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButtonShadow801);
				break;
			default:
				bitmap = null;
				break;
		}
		if (bitmap == null) {
			Log.e(TAG, "unexpected button type", new Throwable());
			bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButtonShadow2);
		}
		return bitmap;
	}

	private void openAllApps() {
		holder.startLauncherAllAppsActivity();
	}

	/**
	 * Big-button bitmap for buttonsType; unknown types are logged and use big button 1.
	 */
	private Bitmap getBigButtonBitmap() {
		Bitmap bitmap;
		switch (buttonsType) {
			case 1:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton1);
				break;
			case 2:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton2);
				break;
			case 3:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton3);
				break;
			case 4:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton4);
				break;
			case 5:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton5);
				break;
			case 6:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton6);
				break;
			case 7:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton7);
				break;
			case 8:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton8);
				break;
			case 9:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton9);
				break;
			case 10:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton10);
				break;
			case 11:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton11);
				break;
			case 12:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton12);
				break;
			case 14:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton14);
				break;
			case 15:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton15);
				break;
			case 101:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton101);
				break;
			case 201:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton201);
				break;
			case 301:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton301);
				break;
			case 401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton401);
				break;
			case 601:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton601);
				break;
			case 602:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton602);
				break;
			case 801:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton801);
				break;
			case 1003:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton1003);
				break;
			case 1004:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton1004);
				break;
			case 1301:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton1301);
				break;
			case 1401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton1401);
				break;
			default:
				bitmap = null;
				break;
		}
		if (bitmap == null) {
			Log.e(TAG, "unexpected button type", new Throwable());
			bitmap = imageCache.loadCachedResource(context, DrawableIds.bigButton1);
		}
		return bitmap;
	}

	/**
	 * Loads the textures of the active background into GL, sets its effect parameters and sends
	 * everything to setBackgroundNative. It runs on the render thread from onDrawFrame when
	 * backgroundDirty is set, and from onSurfaceChanged. A custom image that fails to upload falls
	 * back to place 6 through a recursive call.
	 */
	private void updateBackground() {
		if (!isDefaultLauncherMode && prefs != null
				&& WallpaperUtils.canShowSystemWallpaper(context.getApplicationContext(), prefs)
				&& !WallpaperUtils.isLauncherRunning(context)) {
			// Showing the system wallpaper forces place 12 and drops any pending change. Turning
			// it off from place 12 restores the stored place and theme, mapping custom places 10
			// and 11 to place 6, and hands the theme to the holder without loading textures here.
			showSystemWallpaper = prefs.getBoolean("showSystemWallpaper", false);
			if (showSystemWallpaper) {
				backgroundDirty = false;
				backgroundPlace = 12;
			} else if (backgroundPlace == 12) {
				backgroundDirty = false;
				backgroundPlace = prefs.getInt("backgroundBitmapPlace", 6);
				textColorCode = Integer.parseInt(prefs.getString("textColorCode", "7"));
				buttonsType = prefs.getInt("buttonsType", 602);
				if (backgroundPlace == 10 || backgroundPlace == 11) {
					backgroundPlace = 6;
					textColorCode = 7;
					buttonsType = 602;
				}
				holder.setTheme(textColorCode, backgroundPlace, buttonsType, 1);
				return;
			}
		}
		if (backgroundDirty) {
			// A pending custom place whose bitmaps are missing or already recycled is dropped and
			// the current background stays.
			if (pendingBackgroundPlace == 10 && (customBackground == null || customBackground.isRecycled())) {
				backgroundDirty = false;
				return;
			}
			if (pendingBackgroundPlace == 11) {
				if (customFrontBitmap == null || customFrontBitmap.isRecycled()) {
					backgroundDirty = false;
					return;
				}
				if (customBackBitmap == null || customBackBitmap.isRecycled()) {
					backgroundDirty = false;
					return;
				}
			}
			backgroundPlace = pendingBackgroundPlace;
		}
		int maxSide = getMaxScreenSide();
		// A stored fontWeight of "0" means automatic, so each case may pick a weight for its
		// background.
		boolean autoFontWeight = Integer.parseInt(prefs.getString("fontWeight", "0")) == 0;
		int newFontWeight = fontWeight;
		Bitmap frontBackground = null;
		Bitmap background;
		switch (backgroundPlace) {
			case 2:
				background = imageCache.loadResourceScaled(context, DrawableIds.background2, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background2, null);
				if (autoFontWeight) {
					newFontWeight = 1;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.13F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 1.0F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 3:
				background = imageCache.loadResourceScaled(context, DrawableIds.background3, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background3, null);
				if (autoFontWeight) {
					newFontWeight = 1;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				break;
			case 4:
				background = imageCache.loadResourceScaled(context, DrawableIds.background4, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background4, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.3F;
				bgTintStrength = 0.01F;
				bgBrightness = 0.5F;
				bgSaturation = 1.0F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 5:
				background = imageCache.loadResourceScaled(context, DrawableIds.background5, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background5, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.3F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 1.0F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 6:
				background = imageCache.loadResourceScaled(context, DrawableIds.background6, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background6, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.4F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 0.23F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 7:
				background = imageCache.loadResourceScaled(context, DrawableIds.background7, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background7Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background7, DrawableIds.background7Front);
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = true;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 8:
				background = imageCache.loadResourceScaled(context, DrawableIds.background8, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background8Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background8, DrawableIds.background8Front);
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 9:
				background = imageCache.loadResourceScaled(context, DrawableIds.background9, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background9Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background9, DrawableIds.background9Front);
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = true;
				flatBackgroundEffect = false;
				frontLayerGlow = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.0F;
				bgTintStrength = 0.18F;
				bgBrightness = 0.75F;
				bgSaturation = 1.0F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 10:
				if (backgroundDirty) {
					background = customBackground;
					// If image cache is disabled the storage should be recycled manually
					imageCache.evictStorage();
					// The custom image is stored under "storage", so later loads without a new
					// bitmap read it back via loadBackground(context, 0).
					imageCache.put(context, "storage", customBackground, true);
				} else {
					background = imageCache.loadBackground(context, 0);
				}
				// A failed upload, such as a zero-sized bitmap, falls back to the flat background
				// 6 through a recursive call, and leaves the switch so that this place's settings
				// do not overwrite those of place 6. The recursion ends because place 6 never takes
				// this branch.
				if (!loadBackgroundTexture(background)) {
					// If background exceeds max texture size simply set a flat background
					backgroundDirty = true;
					// A dirty flag with pending place 6 makes the recursive call switch to place
					// 6.
					pendingBackgroundPlace = 6;
					updateBackground();
					break;
				} else {
					deleteFrontBackgroundTexture();
					evictUnusedBackgrounds(null, null);
				}
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				bgZoom = 1.0F;
				bgTintPosition = 1.0F;
				bgTintStrength = 1.0F;
				bgBrightness = 0.5F;
				bgSaturation = 1.0F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 12:
				background = imageCache.loadResourceScaled(context, DrawableIds.background12, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background12, null);
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				break;
			case 14:
				background = imageCache.loadResourceScaled(context, DrawableIds.background14, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background14, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.5F;
				bgTintPosition = 0.25F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 0.89F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 15:
				background = imageCache.loadResourceScaled(context, DrawableIds.background15, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background15, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.1F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 0.34F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 16:
				background = imageCache.loadResourceScaled(context, DrawableIds.background16, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background16, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.11F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 0.22F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 17:
				background = imageCache.loadResourceScaled(context, DrawableIds.background17, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.background17, null);
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.13F;
				bgTintStrength = 0.0F;
				bgBrightness = 0.5F;
				bgSaturation = 0.52F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
			case 10004:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10004, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10004Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10004, DrawableIds.background10004Front);
				frontLayerEffect = true;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10005:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10005, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10005Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10005, DrawableIds.background10005Front);
				frontLayerEffect = true;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10006:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10006, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10006Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10006, DrawableIds.background10006Front);
				frontLayerEffect = true;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10010:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10010, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10010Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10010, DrawableIds.background10010Front);
				if (autoFontWeight) {
					newFontWeight = 1;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10011:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10011, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10011Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10011, DrawableIds.background10011Front);
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10012:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10012, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10012Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10012, DrawableIds.background10012Front);
				if (autoFontWeight) {
					newFontWeight = 1;
				}
				frontLayerEffect = true;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10013:
				background = imageCache.loadResourceScaled(context, DrawableIds.background10013, maxSide);
				frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10013Front, maxSide);
				loadBackgroundTexture(background);
				loadFrontBackgroundTexture(frontBackground);
				evictUnusedBackgrounds(DrawableIds.background10013, DrawableIds.background10013Front);
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 10014:
				// This place picks the day or night variant, and also changes the text color code
				// and buttons type, which are persisted. requestRedraw then reloads the button
				// textures for the new type on the next frame.
				if (dayPeriod == 1) { // Day period
					dayTimeFlag = true;
					setTextColorCode(10);
					setButtonsType(2);
					background = imageCache.loadResourceScaled(context, DrawableIds.background10013, maxSide);
					frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10013Front, maxSide);
					loadBackgroundTexture(background);
					loadFrontBackgroundTexture(frontBackground);
					evictUnusedBackgrounds(DrawableIds.background10013, DrawableIds.background10013Front);
					if (autoFontWeight) {
						newFontWeight = 2;
					}
				} else { // Night period
					dayTimeFlag = false;
					setTextColorCode(1);
					setButtonsType(1);
					background = imageCache.loadResourceScaled(context, DrawableIds.background10010, maxSide);
					frontBackground = imageCache.loadResourceScaled(context, DrawableIds.background10010Front, maxSide);
					loadBackgroundTexture(background);
					loadFrontBackgroundTexture(frontBackground);
					evictUnusedBackgrounds(DrawableIds.background10010, DrawableIds.background10010Front);
					if (autoFontWeight) {
						newFontWeight = 1;
					}
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				requestRedraw();
				break;
			case 11:
			case 100001:
			case 100002:
			case 100003:
			case 100005:
			case 100006:
			case 100008:
			case 100009:
			case 100012:
			case 100011:
				// A fresh pair of bitmaps replaces the stored custom front and back images;
				// otherwise both come from storage (index 2 back, 1 front). If either upload
				// fails, place 6 is used instead.
				if (backgroundDirty) {
					background = customBackBitmap;
					frontBackground = customFrontBitmap;
					imageCache.evictStorage();
					imageCache.evictStorageFront();
					imageCache.put(context, "storage", customBackBitmap, true);
					imageCache.put(context, "storageFront", customFrontBitmap, true);
				} else {
					background = imageCache.loadBackground(context, 2);
					frontBackground = imageCache.loadBackground(context, 1);
				}
				if (loadBackgroundTexture(background) && loadFrontBackgroundTexture(frontBackground)) {
					evictUnusedBackgrounds(null, null);
				} else {
					backgroundDirty = true;
					pendingBackgroundPlace = 6;
					updateBackground();
					break;
				}
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			case 100004:
			case 100007:
			case 100010:
			case 100013:
				// Day and night images for these places come from storage indices 3/4 (day) and
				// 5/6 (night). A dirty flag first evicts the cached pair so they are re-read.
				int frontIndex;
				int backIndex;
				if (dayPeriod == 1) { // Day period
					dayTimeFlag = true;
					frontIndex = 3;
					backIndex = 4;
				} else { // Night period
					dayTimeFlag = false;
					frontIndex = 5;
					backIndex = 6;
				}
				if (backgroundDirty) {
					imageCache.evictStorage();
					imageCache.evictStorageFront();
				}
				background = imageCache.loadBackground(context, backIndex);
				frontBackground = imageCache.loadBackground(context, frontIndex);
				if (loadBackgroundTexture(background) && loadFrontBackgroundTexture(frontBackground)) {
					evictUnusedBackgrounds(null, null);
				} else {
					backgroundDirty = true;
					pendingBackgroundPlace = 6;
					updateBackground();
					break;
				}
				if (autoFontWeight) {
					newFontWeight = 2;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = false;
				frontLayerGlow = false;
				break;
			default:
				background = imageCache.loadResourceScaled(context, DrawableIds.backgroundDefault, maxSide);
				loadBackgroundTexture(background);
				deleteFrontBackgroundTexture();
				evictUnusedBackgrounds(DrawableIds.backgroundDefault, null);
				if (autoFontWeight) {
					newFontWeight = 1;
				}
				frontLayerEffect = false;
				flatBackgroundEffect = true;
				bgZoom = 1.0F;
				bgTintPosition = 0.7F;
				bgTintStrength = 0.13F;
				bgBrightness = 0.1F;
				bgSaturation = 1.0F;
				bgParallaxStepY = 0.04F;
				bgParallaxStepX = 0.04F;
				break;
		}
		// Recycling covers bitmaps passed in through setCustomBackground or setDualBackground, so
		// those cannot be uploaded again; the isRecycled checks earlier rely on this.
		backgroundDirty = false;
		// An automatic weight change recomputes fonts, since text sizes and families depend on
		// fontWeight.
		if (autoFontWeight && newFontWeight != fontWeight) {
			fontWeight = newFontWeight;
			updateColorAndFonts();
		}
		if (background != null) {
			background.recycle();
		}
		if (frontBackground != null) {
			frontBackground.recycle();
		}
		TextureSize size = backgroundSize;
		float backgroundAspect = size != null ? size.aspect : 1.0F;
		TextureSize frontSize = frontBackgroundSize;
		float frontAspect = frontSize != null ? frontSize.aspect : 1.0F;
		setBackgroundNative(backgroundPlace, backgroundTexture, frontBackgroundTexture, backgroundMatrix, frontBackgroundMatrix,
				backgroundAspect, frontAspect, frontLayerEffect, flatBackgroundEffect, frontLayerGlow, bgZoom, bgTintPosition,
				bgSaturation, bgTintStrength, bgBrightness, bgParallaxStepY, bgParallaxStepX, showSystemWallpaper);
		// The dual-mode offer appears at most once per background request, not on place 12, and
		// only while dual mode is active, no launcher is running and the user has not turned the
		// offer off.
		if (offerDualMode && backgroundPlace != 12 && WallpaperUtils.isDualModeActive(context)
				&& !WallpaperUtils.isLauncherRunning(context) && prefs.getBoolean("offerDualMode", true)) {
			offerDualMode = false;
			holder.showOfferDualModeDialog();
		}
	}

	/**
	 * Regular-size shadow counterpart of getBigButtonShadowBitmap, with the same grouping and
	 * fallback.
	 */
	private Bitmap getButtonShadowBitmap() {
		Bitmap bitmap;
		switch (buttonsType) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1003:
			case 1004:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonShadow1);
				break;
			case 2:
			case 9:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonShadow2);
				break;
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 101:
			case 301:
			case 401:
			case 601:
			case 602:
			case 1301:
			case 1401:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonShadow10);
				break;
			case 201:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonShadow201);
				break;
			case 801:
				bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonShadow801);
				break;
			default:
				bitmap = null;
				break;
		}
		if (bitmap == null) {
			Log.e(TAG, "unexpected button type", new Throwable());
			bitmap = imageCache.loadCachedResource(context, DrawableIds.buttonShadow2);
		}
		return bitmap;
	}

	public int getMaxScreenSide() {
		return Math.max(height, width);
	}

	public float getClockX() {
		return clockX;
	}

	/**
	 * Ignored in default launcher mode without dual mode. Showing the group resets the stored
	 * adjustments, and the new state goes to native code and the launcher.
	 */
	public void setButtonsVisible234(boolean visible) {
		if (isDefaultLauncherMode && !WallpaperUtils.isDualModeActive(context)) {
			return;
		}
		if (visible) {
			resetAdjustments();
		}
		buttonsVisible234 = visible;
		setButtonsVisibleNative(buttonsVisible01, visible, buttonsVisible789, foldersButtonsVisible);
		sendButtonsVisibilityToLauncher();
	}

	public void setWeatherConditionsVisible(boolean visible) {
		weatherConditionsVisible = visible;
		setWeatherConditionsVisibleNative(visible);
	}

	/**
	 * Converts center-origin, y-up offsets into screen pixels with y down, adding the view's
	 * screen position. Example: offset (-340, -754) on 1080×1920 at the origin with a 200×150
	 * button gives x 100..300 and y 1614..1814, since the half height is the button height / 1.5.
	 * All buttons use the regular height for this.
	 */
	public void updateButtonTapAreas() {
		for (int i = 0; i < 10; i++) {
			int[] location = getViewLocationOnScreen();
			float locationX = location[0];
			float locationY = location[1];
			int sizeX = i != 5 && i != 6 ? buttonWidth : bigButtonWidth;
			float centerX = buttonOffsetX[i] + width / 2.0F + locationX;
			float halfWidth = sizeX / 2.0F;
			buttonXMins[i] = centerX - halfWidth;
			buttonXMaxs[i] = centerX + halfWidth;
			float centerY = height / 2.0F - buttonOffsetY[i] + locationY;
			float halfHeight = buttonHeight / 1.5F;
			buttonYMins[i] = centerY - halfHeight;
			buttonYMaxs[i] = centerY + halfHeight;
		}
		sendTapAreasToLauncher();
	}

	/**
	 * Clearing is only allowed outside surface callbacks; during them the cache state is updated
	 * with false and a toast explains.
	 */
	public void clearImageCache() {
		ImageCache cache = imageCache;
		if (cache != null) {
			if (!surfaceUpdating) {
				cache.updateCacheState(true);
				return;
			}
			cache.updateCacheState(false);
			showToast("Can't clear cache now, renderer is not ready");
		}
	}

	public void requestForcedWeatherUpdate() {
		forceWeatherUpdate = true;
	}

	/**
	 * Each adjustment setter recomputes in this order: button matrices, folder matrices from the
	 * new offsets, tap areas, then the native update.
	 */
	public void setButtonsAlbumAdjustment(int adjustment) {
		buttonsAlbumAdjustment = adjustment;
		updateButtonMatrices();
		updateFolderButtonMatrices();
		updateButtonTapAreas();
		setButtonsPositionNative(buttonMatrices, buttonTexture, buttonOverlayTexture, bigButtonTexture, buttonShadowTexture,
				bigButtonShadowTexture, folderButtonMatrices, folderButtonMatricesCopy, folderButtonTexture, buttonOffsetX, buttonOffsetY);
	}

	public float getClockY() {
		return clockY;
	}

	/**
	 * Stores the scroll position, updates layer offsets, and derives centering and fade from the
	 * distance to the snap page. Example: step 0.25, snap 0.5, offset 0.55: distance 0.05 is below
	 * 0.25/3, so the background counts as centered, with alpha 1 - 0.05/0.25 × 3 = 0.4. A negative
	 * step uses 0.5 as the range.
	 */
	void setXOffset(float offset, float step) {
		xOffset = offset;
		setXOffsetStep(step);
		if (step != 0.0F) {
			updateBackgroundOffsets(offset);
			float range = step >= 0.0F ? step : 0.5F;
			if (Math.abs(offset - snapXOffset) > range / 3.0F) {
				backgroundCentered = false;
			} else {
				backgroundCentered = true;
			}
			bgAlpha = 1.0F - Math.abs(offset - snapXOffset) / range * 3.0F;
			setBackgroundXOffsetNative(backgroundOffset, frontBackgroundOffset, bgAlpha, backgroundCentered);
		} else {
			backgroundCentered = true;
		}
		// When a launcher runs without dual mode and reports a new page step, the snap page is
		// re-rounded to that step. Example: snap 0.5 with step 1/3 becomes round(1.5) × 1/3 ≈
		// 0.667.
		if (step != pageStep && !isPreviewMode && step != 0.0F && WallpaperUtils.isLauncherRunning(context)
				&& !WallpaperUtils.isDualModeActive(context)) {
			snapXOffset = Math.round(snapXOffset / step) * step;
			setXOffsetAndPageStep(snapXOffset, step, 0);
		}
	}

	public void setButtonsVisible789(boolean visible) {
		if (isDefaultLauncherMode && !WallpaperUtils.isDualModeActive(context)) {
			return;
		}
		if (visible) {
			resetAdjustments();
		}
		buttonsVisible789 = visible;
		setButtonsVisibleNative(buttonsVisible01, buttonsVisible234, visible, foldersButtonsVisible);
		sendButtonsVisibilityToLauncher();
	}

	/**
	 * Sets the snap page and page step and resends the current layer offsets. A custom main screen
	 * overrides the page unless it already matches, and the result is capped at 1. Example:
	 * customMainScreen 3 with step 0.25 pins the snap to 0.5. Activating page 0, or landing on the
	 * main screen, restores full opacity and centering.
	 */
	void setXOffsetAndPageStep(float offset, float step, int activatedScreen) {
		if (step == 0.0F) {
			Log.w(TAG, "Unable to set default X offset with X offset step equals 0");
			return;
		}
		float snapOffset = offset - Math.abs(activatedScreen * step);
		if (customMainScreen > 0) {
			int mainScreenIndex = customMainScreen - 1;
			if (mainScreenIndex == Math.round(snapOffset / step)) {
				if (activatedScreen == 0) {
					backgroundCentered = true;
					bgAlpha = 1.0F;
				}
			} else {
				// The custom main screen is kept centered
				snapOffset = Math.abs(mainScreenIndex * step);
				if (snapOffset > 1.0F) {
					snapOffset = 1.0F;
				}
			}
		} else if (activatedScreen == 0) {
			backgroundCentered = true;
			bgAlpha = 1.0F;
		}
		snapXOffset = snapOffset;
		pageStep = step;
		setBackgroundXOffsetNative(backgroundOffset, frontBackgroundOffset, bgAlpha, backgroundCentered);
	}

	public float[] getButtonXMaxs() {
		return buttonXMaxs;
	}

	public float getZoomClock() {
		return zoomClock;
	}

	/**
	 * Parses "x,y,zoom" from preferences and derives the clock tap rectangle. Example for
	 * 1080×1920 with defaults 0.5, 0.6, 0.5: bottom 768, top 519, left 254, right 826. A string
	 * without three parts is logged and ignored, while a non-number part throws
	 * NumberFormatException. In default launcher mode the layout is also broadcast.
	 */
	public void setClockAdjustment() {
		List<String> parts = Arrays.asList(prefs.getString("clockAdjustment", "0.5,0.6,0.5").split(","));
		if (parts.size() != 3) {
			Log.e(TAG, "setClockAdjustment: error parsing floats string");
			return;
		}
		clockX = Float.parseFloat(parts.get(0));
		clockY = Float.parseFloat(parts.get(1));
		float zoom = Float.parseFloat(parts.get(2));
		zoomClock = zoom;
		float screenHeight = height;
		float screenWidth = width;
		int centerX = (int) (screenWidth * clockX);
		clockBottom = height - (int) (screenHeight * clockY);
		clockTop = clockBottom - (int) (2.0F * zoom * (int) (0.13F * screenHeight));
		int halfClockWidth = (int) ((int) (0.53F * screenWidth) * zoom);
		clockLeft = centerX - halfClockWidth;
		clockRight = centerX + halfClockWidth;
		setClockAdjustmentNative(clockX, clockY, zoom);
		if (!isDefaultLauncherMode) {
			return;
		}
		Intent intent = new Intent("ipc_launcher_action");
		intent.setPackage(context.getPackageName());
		intent.putExtra("setClockAdjustmentFromSettings", true);
		intent.putExtra("xClockPosition", clockX);
		intent.putExtra("yClockPosition", clockY);
		intent.putExtra("zoomClock", zoomClock);
		intent.putExtra("height", height);
		intent.putExtra("width", width);
		intent.putExtra("isTimeFormat24h", timeFormat24h);
		intent.putExtra("secondsVisible", secondsVisible);
		intent.putExtra("dateVisible", dateVisible);
		intent.putExtra("clockVisible", clockVisible);
		intent.putExtra("weatherConditionsVisible", weatherConditionsVisible);
		intent.putExtra("hasNavBar", hasNavBar);
		context.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
	}

	public boolean hasNavBar() {
		return hasNavBar;
	}

	/**
	 * The index is not checked here, so an out-of-range index throws before updateButtonTitle's
	 * own check runs.
	 */
	public void setButtonCounter(int index, int counter) {
		buttonCounters[index] = counter;
		updateButtonTitle(index);
	}

	/**
	 * Recomputes outline, glow and flare settings for the type and persists it. The bitmaps are
	 * not reloaded here; the new look reaches GL after requestRedraw or a surface rebuild.
	 */
	public void setButtonsType(int type) {
		buttonsType = type;
		buttonsOutline = hasButtonsOutline();
		buttonsGlow = hasButtonsGlow();
		textOutline = hasTextOutline();
		textGlow = hasTextGlow();
		updateFlareSizes();
		setButtonsAndTextFlaresNative(buttonsOutline, buttonsGlow, buttonGlowSize, buttonGlowBrightness, textOutline, textGlow,
				textGlowSize, textGlowBrightness, flareSize, flareGlowSize);
		SettingsManager.putIntPref("buttonsType", type);
	}

	/**
	 * Only records the request; the next onDrawFrame applies it on the render thread.
	 */
	void requestBackgroundChange(int place, boolean offerDual) {
		backgroundDirty = true;
		pendingBackgroundPlace = place;
		offerDualMode = offerDual;
	}

	public void setClockVisible(boolean visible) {
		if (visible) {
			resetAdjustments();
		}
		clockVisible = visible;
		setClockVisibleNative(visible);
	}

	public boolean hasButtonsOutline() {
		int type = buttonsType;
		return type == 1003 || type == 1301 || type == 1004 || type == 1401 || type == 5 || type == 6 || type == 601 || type == 9;
	}

	public float[] getButtonXMins() {
		return buttonXMins;
	}

	/**
	 * Besides answering, sets buttonGlowBrightness and buttonGlowSize for glowing types.
	 * Non-glowing types leave both at their previous values.
	 */
	public boolean hasButtonsGlow() {
		switch (buttonsType) {
			case 3:
			case 4:
			case 301:
			case 401:
				buttonGlowBrightness = 1.0F;
				buttonGlowSize = 0.3F;
				return true;
			case 7:
				buttonGlowBrightness = 0.6F;
				buttonGlowSize = 0.2F;
				return true;
			case 8:
				buttonGlowBrightness = 0.51F;
				buttonGlowSize = 0.35F;
				return true;
			case 10:
				buttonGlowBrightness = 0.89F;
				buttonGlowSize = 0.25F;
				return true;
			case 11:
				buttonGlowBrightness = 0.305F;
				buttonGlowSize = 0.4F;
				return true;
			case 12:
				buttonGlowBrightness = 0.42F;
				buttonGlowSize = 0.21F;
				return true;
			case 14:
				buttonGlowBrightness = 0.4F;
				buttonGlowSize = 0.4F;
				return true;
			case 15:
				buttonGlowBrightness = 0.5F;
				buttonGlowSize = 0.2F;
				return true;
			case 602:
				buttonGlowBrightness = 0.36F;
				buttonGlowSize = 0.2F;
				return true;
			case 801:
				buttonGlowBrightness = 1.0F;
				buttonGlowSize = 0.8F;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Stores new data, marks the weather changed, shows the user toast once for a forced request,
	 * and persists everything. A sunrise of -9999 means the data carries no sun times, so previous
	 * sunrise, sunset and polar flags stay. Forecast entries are persisted only when at least six
	 * dates exist.
	 */
	public void setWeatherInfo(WeatherData data) {
		weatherCondition = data.getCondition();
		temperature = data.getTemperature();
		tomorrowTemperature = data.getTomorrowTemperature();
		if (data.getSunrise() != -9999L) {
			sunriseTime = data.getSunrise();
			sunsetTime = data.getSunset();
			polarNight = data.isPolarNight();
			polarDay = data.isPolarDay();
		}
		moonPhase = data.getMoonPhase();
		sunVisible = data.isSunVisible();
		fogVisible = data.isFogVisible();
		cloudsVisible = data.isCloudsVisible();
		cloudiness = data.getCloudiness();
		rainVisible = data.isRainVisible();
		shower = data.getShower();
		snowVisible = data.isSnowVisible();
		thunderVisible = data.isThunderVisible();
		forecastDates = data.getDates();
		forecastTemperaturesDay = data.getTemperaturesDay();
		forecastTemperaturesNight = data.getTemperaturesNight();
		forecastConditions = data.getConditions();
		forecastPictureCodes = data.getPictureCodes();
		lastWeatherUpdateTime = System.currentTimeMillis();
		markWeatherChanged();
		if (consumeUserWeatherRequest()) {
			showShortToast(StringIds.weatherUpdated);
		}
		SettingsManager.putStringPref("weatherCondition", weatherCondition);
		SettingsManager.putStringPref("temperature", temperature);
		SettingsManager.putStringPref("tomorrowTemperature", tomorrowTemperature);
		SettingsManager.putBooleanPref("sunVisible", sunVisible);
		SettingsManager.putBooleanPref("fogVisible", fogVisible);
		SettingsManager.putBooleanPref("cloudsVisible", cloudsVisible);
		SettingsManager.putIntPref("cloudiness", cloudiness);
		SettingsManager.putBooleanPref("rainVisible", rainVisible);
		SettingsManager.putIntPref("shower", shower);
		SettingsManager.putBooleanPref("snowVisible", snowVisible);
		SettingsManager.putBooleanPref("thunderVisible", thunderVisible);
		SettingsManager.putLongPref("sunset", sunsetTime);
		SettingsManager.putLongPref("sunrise", sunriseTime);
		SettingsManager.putBooleanPref("polarNight", polarNight);
		SettingsManager.putBooleanPref("polarDay", polarDay);
		SettingsManager.putIntPref("moonphase", moonPhase);
		String[] dates = forecastDates;
		if (dates != null && dates.length > 5) {
			for (int i = 0; i < 6; i++) {
				SettingsManager.putStringPref("dates" + i, forecastDates[i]);
				SettingsManager.putStringPref("temperaturesDay" + i, forecastTemperaturesDay[i]);
				SettingsManager.putStringPref("temperaturesNight" + i, forecastTemperaturesNight[i]);
				SettingsManager.putStringPref("conditions" + i, forecastConditions[i]);
				SettingsManager.putIntPref("pictureCodes" + i, forecastPictureCodes[i]);
			}
		}
		SettingsManager.putLongPref("lastTimeWhenWeatherUpdated", lastWeatherUpdateTime);
		forceWeatherUpdate = false;
		weatherUpToDate = true;
	}

	public boolean isButtonsVibrate() {
		return buttonsVibrate;
	}

	/**
	 * A new target resets the counter, since the old count belonged to the previous app.
	 */
	public void setButtonIntent(Intent intent, int index) {
		buttonIntents[index] = intent;
		buttonCounters[index] = 0;
		updateButtonTitle(index);
	}

	public void setButtonsLine1Adjustment(int adjustment) {
		buttonsLine1Adjustment = adjustment;
		updateButtonMatrices();
		updateFolderButtonMatrices();
		updateButtonTapAreas();
		setButtonsPositionNative(buttonMatrices, buttonTexture, buttonOverlayTexture, bigButtonTexture, buttonShadowTexture,
				bigButtonShadowTexture, folderButtonMatrices, folderButtonMatricesCopy, folderButtonTexture, buttonOffsetX, buttonOffsetY);
	}

	/**
	 * Accepts the pair only when both bitmaps are present and not recycled. It persists the place
	 * immediately, while the textures change on the next frame.
	 */
	void setDualBackground(Bitmap frontBitmap, Bitmap backBitmap, int place) {
		if (backBitmap == null || backBitmap.isRecycled() || frontBitmap == null || frontBitmap.isRecycled()) {
			return;
		}
		customFrontBitmap = frontBitmap;
		customBackBitmap = backBitmap;
		SettingsManager.putIntPref("backgroundBitmapPlace", place);
		requestBackgroundChange(place, true);
	}

	public void setDateVisible(boolean visible) {
		dateVisible = visible;
		setDateVisibleNative(visible);
	}

	public float[] getButtonYMaxs() {
		return buttonYMaxs;
	}

	void setNextAlarm(String alarm) {
		nextAlarm = alarm;
		setNextAlarmNative(alarm);
	}

	public void setButtonsLine2Adjustment(int adjustment) {
		buttonsLine2Adjustment = adjustment;
		updateButtonMatrices();
		updateFolderButtonMatrices();
		updateButtonTapAreas();
		setButtonsPositionNative(buttonMatrices, buttonTexture, buttonOverlayTexture, bigButtonTexture, buttonShadowTexture,
				bigButtonShadowTexture, folderButtonMatrices, folderButtonMatricesCopy, folderButtonTexture, buttonOffsetX, buttonOffsetY);
	}

	/**
	 * Sets counters on buttons whose target matches the package, and for app buttons the activity
	 * class too when one is given. A missing app intent is re-read once after a 50 ms wait, then
	 * that button is skipped.
	 */
	public void updateButtonCounters(String packageName, String className, int counter, boolean unused) {
		// The package manager is taken first, so an empty package name returns before any button
		// is touched.
		PackageManager packageManager = context.getPackageManager();
		if (packageName.isEmpty() || packageManager == null) {
			return;
		}
		for (int i = 0; i < 10; i++) {
			int action = buttonActions[i];
			if (action == 2) {
				if (buttonIntents[i] == null) {
					try {
						// The 50 ms wait runs on the calling thread and gives another writer a
						// chance to fill the intent before this button is skipped.
						Thread.sleep(50L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (buttonIntents[i] == null) {
						Log.e(TAG, "app intent is null");
						continue;
					}
				}
				ActivityInfo info = buttonIntents[i].resolveActivityInfo(packageManager, 0);
				if (info != null && info.packageName.equalsIgnoreCase(packageName)) {
					if (className != null) {
						// The class comparison lowercases the activity name and ignores case on
						// both sides, so "com.app.Main" matches "COM.APP.MAIN".
						if (info.name.toLowerCase().equalsIgnoreCase(className)) {
							buttonCounters[i] = counter;
						}
					} else {
						buttonCounters[i] = counter;
					}
				}
			} else if (action == 0) {
				boolean isDialer = false;
				for (String dialer : dialerPackages) {
					if (dialer.equalsIgnoreCase(packageName)) {
						isDialer = true;
						break;
					}
				}
				if (isDialer || packageName.contains(".android.dialer")) {
					buttonCounters[i] = counter;
				}
			} else if (action == 1) {
				// For messaging buttons the counter applies when the package is the one that
				// resolves the default messaging intent.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
				ActivityInfo info = intent.resolveActivityInfo(packageManager, 0);
				if (info != null && info.packageName.equalsIgnoreCase(packageName)) {
					buttonCounters[i] = counter;
				}
			}
			// Every button's title is refreshed, including buttons that did not match and keep
			// their counters.
			updateButtonTitle(i);
		}
	}

	/**
	 * Showing folder buttons resets stored adjustments only when buttons 0 and 1 are hidden.
	 */
	public void setFoldersButtonsVisible(boolean visible) {
		if (isDefaultLauncherMode && !WallpaperUtils.isDualModeActive(context)) {
			return;
		}
		if (visible && !buttonsVisible01) {
			resetAdjustments();
		}
		foldersButtonsVisible = visible;
		setButtonsVisibleNative(buttonsVisible01, buttonsVisible234, buttonsVisible789, visible);
		sendButtonsVisibilityToLauncher();
	}

	/**
	 * Broadcasts the launcher text color only when something changed or force is set, with dual
	 * mode active and outside preview. Either inversion flag flips the color: black text without
	 * inversion gives black, with inversion white; white text gives white, or black with
	 * inversion. Cloud dimming is re-evaluated on every call, even when nothing is sent.
	 */
	public void sendTextColorToLauncher(boolean force) {
		if ((force || textColor != lastSentTextColor || themeCode != lastSentThemeCode
				|| launcherInvertedColor != lastSentLauncherInverted || wallpaperInvertedColor != lastSentWallpaperInverted)
				&& WallpaperUtils.isDualModeActive(context) && !isPreviewMode) {
			if (textColor == Color.BLACK) {
				launcherTextColor = !launcherInvertedColor && !wallpaperInvertedColor ? Color.BLACK : Color.WHITE;
			} else {
				launcherTextColor = launcherInvertedColor || wallpaperInvertedColor ? Color.BLACK : Color.WHITE;
			}
			holder.sendTextColorToLauncher(launcherTextColor, themeCode, launcherInvertedColor, wallpaperInvertedColor);
			lastSentTextColor = textColor;
			lastSentThemeCode = themeCode;
			lastSentLauncherInverted = launcherInvertedColor;
			lastSentWallpaperInverted = wallpaperInvertedColor;
		}
		setDimClouds(Integer.parseInt(prefs.getString("dimCloudsInt", "0")));
	}

	public float[] getButtonYMins() {
		return buttonYMins;
	}

	public int getButtonsType() {
		return buttonsType;
	}

	public void setButtonsLine3Adjustment(int adjustment) {
		buttonsLine3Adjustment = adjustment;
		updateButtonMatrices();
		updateFolderButtonMatrices();
		updateButtonTapAreas();
		setButtonsPositionNative(buttonMatrices, buttonTexture, buttonOverlayTexture, bigButtonTexture, buttonShadowTexture,
				bigButtonShadowTexture, folderButtonMatrices, folderButtonMatricesCopy, folderButtonTexture, buttonOffsetX, buttonOffsetY);
	}

	public void setTimeFormat24h(boolean value) {
		timeFormat24h = value;
		setIsTimeFormat24hNative(value);
	}

	/**
	 * Picks layout multipliers for the font size mode: in mode 0 only the flat button types get
	 * 1.068. It then resets every button matrix to identity, refreshes fonts and lays out again.
	 * Size modes other than 0 to 2 keep the previous multipliers.
	 */
	public void updateButtonsScale() {
		int sizeMode = WallpaperUtils.getFontSizeMode();
		if (sizeMode == 0) {
			int type = buttonsType;
			if (type != 10 && type != 101 && type != 201 && type != 301 && type != 1301 && type != 601 && type != 602
					&& type != 11 && type != 15 && type != 12 && type != 14 && type != 401 && type != 1401) {
				buttonsSpreadScale = 1.0F;
				buttonsLineScale = 1.0F;
				buttonsScale = 1.0F;
			} else {
				buttonsSpreadScale = 1.008F;
				buttonsLineScale = 1.008F;
				buttonsScale = 1.0680001F;
			}
		} else if (sizeMode == 1) {
			buttonsSpreadScale = 1.008F;
			buttonsLineScale = 1.008F;
			buttonsScale = 1.113F;
		} else if (sizeMode == 2) {
			buttonsSpreadScale = 1.0200001F;
			buttonsLineScale = 1.0200001F;
			buttonsScale = 1.2F;
		}
		buttonMatrices[0] = createIdentityMatrix(buttonSize);
		buttonBaseMatrices[0] = buttonMatrices[0].clone();
		for (int i = 1; i < buttonMatrices.length; i++) {
			buttonMatrices[i] = buttonMatrices[0].clone();
			buttonBaseMatrices[i] = buttonMatrices[0].clone();
		}
		updateColorAndFonts();
		timeReady = true;
		updateButtonMatrices();
		updateButtonTapAreas();
		setButtonsPositionNative(buttonMatrices, buttonTexture, buttonOverlayTexture, bigButtonTexture, buttonShadowTexture,
				bigButtonShadowTexture, folderButtonMatrices, folderButtonMatricesCopy, folderButtonTexture, buttonOffsetX, buttonOffsetY);
	}

	void markWeatherChanged() {
		weatherChanged = true;
	}

	public int getButtonAction(int index) {
		return buttonActions[index];
	}

	/**
	 * Forecast text uses the wallpaper color, flipped when wallpaperInvertedColor is set.
	 */
	public int getForecastTextColor() {
		if (textColor == Color.BLACK) {
			if (wallpaperInvertedColor) {
				return Color.WHITE;
			}
			return Color.BLACK;
		}
		if (wallpaperInvertedColor) {
			return Color.BLACK;
		}
		return Color.WHITE;
	}

	public void setCustomMainScreen(int screen) {
		customMainScreen = screen;
		setXOffsetAndPageStep(xOffset, xOffsetStep, 0);
	}

	public boolean isButtonsVisible01() {
		return buttonsVisible01;
	}

	public boolean isButtonsVisible234() {
		return buttonsVisible234;
	}

	/**
	 * Tests every visible target independently, so overlapping areas can launch more than one.
	 * Taps are ignored while the background is off its page or nothing is visible. Button groups:
	 * 0 and 1 need visibility 01, 2 to 4 need 234, 5 and 6 need folder visibility, and 7 to 9 need
	 * portrait and 789.
	 */
	void onTap(float x, float y) {
		touchX = x;
		touchY = y;
		if (!backgroundCentered || !(buttonsVisible01 || buttonsVisible234 || buttonsVisible789 || foldersButtonsVisible
				|| clockVisible || dateVisible || weatherConditionsVisible)) {
			return;
		}
		buttonAnimationStopped = false;
		for (int i = 0; i < 10; i++) {
			if ((buttonsVisible01 || i >= 2) && (buttonsVisible234 || i <= 1 || i >= 5)
					&& (foldersButtonsVisible || i != 5 && i != 6) && (isPortrait || i <= 6) && (buttonsVisible789 || i <= 6)) {
				handleButtonTap(i);
			}
		}
		if (isPortrait) {
			if (clockVisible && touchX > clockLeft && touchX < clockRight && touchY > clockTop && touchY < clockBottom) {
				openAlarms();
			}
			// Portrait date zone: from 55 × scaleFactor to the middle minus 200 × scaleFactor
			// horizontally, and from 1/11 to 1/5.5 of the height. Example 1080×1920 with
			// scaleFactor 1: x 55..340, y 174.5..349.
			if (dateVisible && touchX > scaleFactor * 55.0F && touchX < width / 2.0F - scaleFactor * 200.0F
					&& touchY > height / 11.0F && touchY < height / 5.5F) {
				openCalendar();
			}
			if (weatherConditionsVisible && touchX > width / 2.0F + 150.0F * scaleFactor && touchX < width - scaleFactor * 55.0F
					&& touchY > height / 11.0F && touchY < height / 5.5F) {
				openWeatherForecast();
			}
		} else {
			if (clockVisible && touchX > clockLeft && touchX < clockRight && touchY > clockTop && touchY < clockBottom) {
				openAlarms();
			}
			if (dateVisible && touchX > scaleFactor * 70.0F && touchX < width / 2.0F - scaleFactor * 550.0F
					&& touchY > height / 7.0F && touchY < height / 3.0F) {
				openCalendar();
			}
			// In landscape the weather zone starts farther right and ends at a different margin
			// depending on whether a nav bar is present.
			if (hasNavBar) {
				if (weatherConditionsVisible && touchX > width / 2.0F + 680.0F * scaleFactor && touchX < width - scaleFactor * 70.0F
						&& touchY > height / 7.0F && touchY < height / 3.0F) {
					openWeatherForecast();
				}
			} else if (weatherConditionsVisible && touchX > width / 2.0F + 700.0F * scaleFactor && touchX < width - scaleFactor * 150.0F
					&& touchY > height / 7.0F && touchY < height / 3.0F) {
				openWeatherForecast();
			}
		}
	}

	public void requestRedraw() {
		redrawNeeded = true;
	}

	public boolean isButtonsVisible789() {
		return buttonsVisible789;
	}

	public void setButtonAction(int action, int index) {
		buttonActions[index] = action;
	}

	public GLSurfaceView getView() {
		WeakReference<GLSurfaceView> reference = viewRef;
		if (reference != null) {
			return reference.get();
		}
		return null;
	}

	public boolean isPreviewMode() {
		return isPreviewMode;
	}

	/**
	 * Makes the current page the main screen as seen from the activated screen. Example: xOffset
	 * 0.5, step 0.25, screen 0 gives customMainScreen 3, which is page index 2.
	 */
	void onScreenActivated(int screen) {
		customMainScreen = Math.round(xOffset / xOffsetStep) + 1 - screen;
		setXOffsetAndPageStep(xOffset, xOffsetStep, screen);
	}

	public boolean isFoldersButtonsVisible() {
		return foldersButtonsVisible;
	}

	public void setSecondsVisible(boolean visible) {
		secondsVisible = visible;
		setSecondsVisibleNative(visible);
	}

	public boolean isPortrait() {
		return isPortrait;
	}

	/**
	 * The flat button types use the small flare sizes (70 and 4), all others the large ones (150
	 * and 9). The values also reach the text renderer if one exists.
	 */
	public void updateFlareSizes() {
		int type = buttonsType;
		boolean flatButtons = type == 10 || type == 602 || type == 11 || type == 15 || type == 12 || type == 14;
		int size = flatButtons ? 70 : 150;
		flareSize = size;
		int glowSize = flatButtons ? 4 : 9;
		flareGlowSize = glowSize;
		RendererBase renderer = textRenderer;
		if (renderer != null) {
			renderer.setSize(size, glowSize);
		}
	}

	public boolean isSurfaceUpdating() {
		return surfaceUpdating;
	}

	public void setButtonTitle(String title, int index) {
		buttonTitles[index] = title;
		updateButtonTitle(index);
	}

	public int getHeight() {
		return height;
	}

	public boolean isSecondsVisible() {
		return secondsVisible;
	}

	/**
	 * Mode 0 dims clouds only for white launcher text without wallpaper inversion, 1 always dims,
	 * 2 never dims; other values keep the last decision. The result is always pushed to native
	 * code.
	 */
	public void setDimClouds(int mode) {
		if (mode == 0) {
			dimClouds = launcherTextColor == Color.WHITE && !wallpaperInvertedColor;
		} else if (mode == 1) {
			dimClouds = true;
		} else if (mode == 2) {
			dimClouds = false;
		}
		setDimCloudsNative(dimClouds);
	}

	public boolean hasTextOutline() {
		return wpTextColor == 1 || wpTextColor == 2 || wpTextColor == 4;
	}

	/**
	 * Loads both shadow textures when enabled, so it needs the GL context current on the calling
	 * thread. Disabling keeps the textures and only tells native code.
	 */
	public void setShadowsEnabled(boolean enabled) {
		shadowsEnabled = enabled;
		if (enabled) {
			buttonShadowTexture = loadTexture(getButtonShadowBitmap(), buttonShadowTexture);
			Bitmap bitmap = getBigButtonShadowBitmap();
			bigButtonShadowTexture = loadTexture(bitmap, bigButtonShadowTexture);
			bitmap.recycle();
		}
		setShadowsNative(enabled);
	}

	/**
	 * Besides answering, sets textGlowSize and textGlowBrightness for styles 3 and 5; other styles
	 * leave them unchanged.
	 */
	public boolean hasTextGlow() {
		if (wpTextColor == 3) {
			textGlowSize = 0.37F;
			textGlowBrightness = 1.0F;
			return true;
		}
		if (wpTextColor == 5) {
			textGlowSize = 0.3F;
			textGlowBrightness = 1.0F;
			return true;
		}
		return false;
	}

	public boolean isTimeFormat24h() {
		return timeFormat24h;
	}

	/**
	 * Indices of 10 and above give an empty string; negative indices throw.
	 */
	public String getButtonTitle(int index) {
		if (index < 10) {
			return buttonTitles[index];
		}
		return "";
	}

	/**
	 * Weight 0 derives a weight from backgroundPlace: 2 for places 7 to 11, 10011, 10013 and
	 * 100001..100013; 10014 follows dayTimeFlag; everything else gets 1. Other weights are stored
	 * as given. Fonts are recomputed either way.
	 */
	public void setFontWeight(int weight) {
		if (weight == 0) {
			int place = backgroundPlace;
			if (place == 10011 || place == 10013 || (place >= 100001 && place <= 100013)) {
				fontWeight = 2;
			} else if (place == 10014) {
				fontWeight = dayTimeFlag ? 2 : 1;
			} else {
				switch (place) {
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						fontWeight = 2;
						break;
					default:
						fontWeight = 1;
						break;
				}
			}
		} else {
			fontWeight = weight;
		}
		updateColorAndFonts();
	}

	public void setShowOpenEffect(boolean value) {
		showOpenEffect = value;
		setShowOpenEffectNative(value);
	}

	public void saveButtonsLineAdjustment(int line, int y) {
		float top = y - buttonHeight / 1.5F;
		float viewY = getViewLocationOnScreen()[1];
		float screenHeight = height;
		float offset = screenHeight / 2.0F - top - viewY;
		String key;
		int adjustment;
		if (isPortrait) {
			if (line == 1) {
				adjustment = (int) ((-height / 2 + screenHeight / (hasNavBar ? 7.4F : 8.5F) - offset) / scaleFactor - 20.0F);
				key = "buttonsLine1Adjustment";
			} else if (line == 2) {
				adjustment = (int) ((-height / 2 + (hasNavBar ? height / 4 : screenHeight / 4.5F) * buttonsLineScale - offset) / scaleFactor - 20.0F);
				key = "buttonsLine2Adjustment";
			} else if (line == 3) {
				adjustment = (int) ((-height / 2 + screenHeight / (hasNavBar ? 2.72F : 3.05F) * buttonsLineScale - offset) / scaleFactor - 20.0F);
				key = "buttonsLine3Adjustment";
			} else {
				key = null;
				adjustment = 0;
			}
		} else {
			adjustment = (int) ((-height / 2 + screenHeight / 7.4F - offset) / scaleFactor - 20.0F);
			key = "buttonsAlbumAdjustment";
		}
		if (key == null) {
			Log.e(TAG, "setButtonsLine: wrong values");
			return;
		}
		SettingsManager.putIntPref(key, adjustment);
	}

	public synchronized void requestFoldersReload() {
		foldersReloadNeeded = true;
	}

	/**
	 * Accepts only a usable bitmap, persists the place at once and leaves the texture swap to the
	 * next frame.
	 */
	void setCustomBackground(Bitmap bitmap, int place) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		customBackground = bitmap;
		SettingsManager.putIntPref("backgroundBitmapPlace", place);
		requestBackgroundChange(place, true);
	}

	/**
	 * Per frame, in order: apply a pending background, re-upload button textures after
	 * requestRedraw, refresh the lock state, draw natively, pace the frame and flush. Outside
	 * default launcher mode a global pause skips the frame entirely.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		if (!isDefaultLauncherMode && WallpaperUtils.isRenderingPaused()) {
			return;
		}
		if (backgroundDirty) {
			updateBackground();
		}
		if (redrawNeeded) {
			redrawNeeded = false;
			reloadTexture(getButtonBitmap(), buttonTexture);
			reloadTexture(getBigButtonBitmap(), bigButtonTexture);
			reloadTexture(getButtonOverlayBitmap(), buttonOverlayTexture);
			if (shadowsEnabled) {
				reloadTexture(getButtonShadowBitmap(), buttonShadowTexture);
				reloadTexture(getBigButtonShadowBitmap(), bigButtonShadowTexture);
			}
			updateTextRendererColors();
			sendTextColorToLauncher(true);
		}
		long timeBeforeDrawFrameNative = System.currentTimeMillis();
		KeyguardManager manager = keyguardManager;
		if (manager != null) {
			keyguardLocked = manager.inKeyguardRestrictedInputMode();
		}
		drawFrameNative(keyguardLocked, holder.isMovableBackgroundEnabled(), holder.isFlaresEnabled(),
				holder.getRotationX(), holder.getRotationY());
		// 60 FPS max
		int sleepTime = (int) (16L - (System.currentTimeMillis() - timeBeforeDrawFrameNative));
		// Example: a 5 ms draw sleeps 11 ms; a draw of 16 ms or more does not sleep.
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		GLES20.glFlush();
	}

	/**
	 * Rebuilds all screen-dependent state in order. Size and clock come first, then the background
	 * and scaleFactor, then every weather and button texture, whose TextureSize needs the new
	 * scaleFactor. Next come projection and scene matrices, button layout, text renderer and time
	 * texts, then the scroll offset, and finally everything is handed to native code. Does nothing
	 * when a launcher runs outside default launcher mode.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		if (!isDefaultLauncherMode && WallpaperUtils.isLauncherRunning(context)) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		surfaceUpdating = true;
		holder.resetTimer();
		createVertexBuffer();
		this.width = width;
		this.height = height;
		float screenWidth = width;
		float screenHeight = height;
		float ratio = screenWidth / screenHeight;
		isPortrait = height > width;
		// Example: a 1200×1800 portrait screen has ratio 0.667, above 0.65, so the scene is
		// shifted with screenOffsetY -0.05.
		if (isPortrait && ratio > 0.65) {
			screenOffsetY = -0.05F;
		}
		setClockAdjustment();
		ImageCache cache = imageCache;
		if (cache == null) {
			return;
		}
		if (cache.getCacheState() == 2) {
			Log.i("FI_INSTALL", "Image cache disabled");
		}
		if (height > width) {
			backgroundScale = screenHeight / 1920.0F;
		} else {
			backgroundScale = screenHeight / 1080.0F;
		}
		updateBackground();
		sendTextColorToLauncher(true);
		// Example: 1080×1920 gives 1.0. 1200×1600 has ratio 0.75 above 0.7, so 1200/1080 × (1.466
		// - 0.5) ≈ 1.073. Landscape 2400×1080 has ratio above 1.8 and uses height/1080 = 1.0;
		// 1920×1200 uses width/1920 = 1.0.
		if (height > width) {
			scaleFactor = screenWidth / 1080.0F;
			if (ratio > 0.7F) {
				scaleFactor = scaleFactor * (1.466F - ratio / 1.5F);
			}
		} else {
			scaleFactor = ratio > 1.8F ? screenHeight / 1080.0F : screenWidth / 1920.0F;
		}
		Bitmap sunBitmap = imageCache.loadCachedResource(context, DrawableIds.sun);
		sunTexture = loadTexture(sunBitmap, sunTexture);
		sunSize = new TextureSize(sunBitmap);
		sunBitmap.recycle();
		updateMoonTexture(true);
		Bitmap sunGlowBitmap = imageCache.loadCachedResource(context, DrawableIds.sunGlow);
		sunGlowTexture = loadTexture(sunGlowBitmap, sunGlowTexture);
		sunGlowBitmap.recycle();
		Bitmap sunRaysBitmap = imageCache.loadCachedResource(context, DrawableIds.sunRays);
		sunRaysTexture = loadTexture(sunRaysBitmap, sunRaysTexture);
		sunRaysBitmap.recycle();
		Bitmap lightBitmap = imageCache.loadCachedResource(context, DrawableIds.light);
		lightTexture = loadTexture(lightBitmap, lightTexture);
		lightSize = new TextureSize(lightBitmap);
		lightBitmap.recycle();
		Bitmap cloudBackBitmap = imageCache.loadCachedResource(context, DrawableIds.cloudBack);
		cloudBackTexture = loadTexture(cloudBackBitmap, cloudBackTexture);
		cloudBackSize = new TextureSize(cloudBackBitmap);
		cloudBackBitmap.recycle();
		starGlowTexture = loadTexture(imageCache.loadCachedResource(context, DrawableIds.starGlow), starGlowTexture);
		Bitmap starBitmap = imageCache.loadCachedResource(context, DrawableIds.star);
		starTexture = loadTexture(starBitmap, starTexture);
		starSize = new TextureSize(starBitmap);
		starBitmap.recycle();
		for (int i = 0; i < 4; i++) {
			// Cloud drawables are looked up by the names "cloud0" to "cloud3"; the same pattern
			// loads droplets and lightning below.
			int identifier = context.getResources().getIdentifier("cloud" + i, "drawable", context.getPackageName());
			Bitmap cloudBitmap = imageCache.loadCachedResource(context, identifier);
			cloudTextures[i] = loadTexture(cloudBitmap, cloudTextures[i]);
			cloudSizes[i] = new TextureSize(cloudBitmap);
			cloudBitmap.recycle();
		}
		Bitmap rainBitmap = imageCache.loadCachedResource(context, DrawableIds.rain);
		rainTexture = loadTexture(rainBitmap, rainTexture);
		rainSize = new TextureSize(rainBitmap);
		rainBitmap.recycle();
		Bitmap snowBitmap = imageCache.loadCachedResource(context, DrawableIds.snow);
		snowTexture = loadTexture(snowBitmap, snowTexture);
		snowSize = new TextureSize(snowBitmap);
		snowBitmap.recycle();
		for (int i = 0; i < 3; i++) {
			int identifier = context.getResources().getIdentifier("droplet" + i, "drawable", context.getPackageName());
			Bitmap dropletBitmap = imageCache.loadCachedResource(context, identifier);
			dropletTextures[i] = loadTexture(dropletBitmap, dropletTextures[i]);
			dropletSizes[i] = new TextureSize(dropletBitmap);
			dropletBitmap.recycle();
		}
		Bitmap particleBitmap = imageCache.loadCachedResource(context, DrawableIds.particle);
		particleTexture = loadTexture(particleBitmap, particleTexture);
		particleSize = new TextureSize(particleBitmap);
		particleBitmap.recycle();
		for (int i = 0; i < 3; i++) {
			int identifier = context.getResources().getIdentifier("thunder" + i, "drawable", context.getPackageName());
			Bitmap thunderBitmap = imageCache.loadCachedResource(context, identifier);
			thunderTextures[i] = loadTexture(thunderBitmap, thunderTextures[i]);
			thunderSizes[i] = new TextureSize(thunderBitmap);
			thunderBitmap.recycle();
		}
		Bitmap buttonBitmap = getButtonBitmap();
		buttonTexture = loadTexture(buttonBitmap, buttonTexture);
		buttonSize = new TextureSize(buttonBitmap);
		buttonWidth = buttonSize.width;
		buttonHeight = buttonSize.height;
		buttonBitmap.recycle();
		Bitmap bigButtonBitmap = getBigButtonBitmap();
		bigButtonTexture = loadTexture(bigButtonBitmap, bigButtonTexture);
		bigButtonSize = new TextureSize(bigButtonBitmap);
		bigButtonWidth = bigButtonSize.width;
		bigButtonHeight = bigButtonSize.height;
		bigButtonBitmap.recycle();
		Bitmap overlayBitmap = getButtonOverlayBitmap();
		buttonOverlayTexture = loadTexture(overlayBitmap, buttonOverlayTexture);
		overlayBitmap.recycle();
		shadowsEnabled = prefs.getBoolean("shadows", true);
		foregroundLetterShadows = false;
		if (shadowsEnabled) {
			buttonShadowTexture = loadTexture(getButtonShadowBitmap(), buttonShadowTexture);
			Bitmap shadowBitmap = getBigButtonShadowBitmap();
			bigButtonShadowTexture = loadTexture(shadowBitmap, bigButtonShadowTexture);
			shadowBitmap.recycle();
		}
		lightRayTexture = lightTexture;
		lightRaySize = lightSize;
		Bitmap folderButtonBitmap = imageCache.loadCachedResource(context, DrawableIds.folderButton);
		folderButtonTexture = loadTexture(folderButtonBitmap, folderButtonTexture);
		folderButtonSize = new TextureSize(folderButtonBitmap);
		folderButtonWidth = folderButtonSize.width;
		folderButtonHeight = folderButtonSize.height;
		folderButtonBitmap.recycle();
		GLES20.glViewport(0, 0, width, height);
		setupProjection();
		Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardManager = manager;
		if (manager != null) {
			keyguardLocked = manager.inKeyguardRestrictedInputMode();
		}
		backgroundMatrix = createIdentityMatrix(backgroundSize);
		scaleToTexture(backgroundMatrix, backgroundSize);
		sunMatrix = createIdentityMatrix(sunSize);
		Matrix.translateM(sunMatrix, 0, 0.0F, 0.42000002F * screenHeight, 0.0F);
		sunRotatedMatrix = sunMatrix.clone();
		Matrix.rotateM(sunRotatedMatrix, 0, 90.0F, 0.0F, 0.0F, 1.0F);
		scaleToTexture(sunMatrix, sunSize);
		scaleToTexture(sunRotatedMatrix, sunSize);
		lightMatrix = createIdentityMatrix(lightSize);
		Matrix.translateM(lightMatrix, 0, 0.0F, 0.47F * screenHeight, 0.0F);
		scaleToTexture(lightMatrix, lightSize);
		float lightWidth = lightSize.width;
		Matrix.scaleM(lightMatrix, 0, screenWidth / lightWidth,
				screenWidth * 0.5F / lightWidth * screenHeight / Math.max(height, width), 1.0F);
		cloudBackMatrix = createIdentityMatrix(cloudBackSize);
		Matrix.translateM(cloudBackMatrix, 0, 0.0F, 0.415F * screenHeight, 0.0F);
		scaleToTexture(cloudBackMatrix, cloudBackSize);
		float cloudBackScale = screenWidth / cloudBackSize.width;
		Matrix.scaleM(cloudBackMatrix, 0, cloudBackScale, cloudBackScale * screenHeight / Math.max(height, width), 1.0F);
		for (int i = 0; i < 150; i++) {
			starMatrices[i] = createIdentityMatrix(starSize);
			scaleToTexture(starMatrices[i], starSize);
			// Each star gets a random brightness from 0.3 to 1.3, used both as its start and its
			// peak.
			starBrightness[i] = starMaxBrightness[i] = (float) Math.random() + 0.3F;
			TextureSize size = starSize;
			starAreaWidth = screenWidth * 2.0F / size.width;
			starAreaHeight = 0.2F * screenHeight / size.height;
			boolean portrait = isPortrait;
			float minX = starAreaWidth * (portrait ? 0.065F : 0.04F);
			float minY;
			float starX;
			if (portrait) {
				minY = starAreaHeight * 0.33F;
				starX = 0.0F;
			} else {
				starX = 0.0F;
				minY = 10.0F;
			}
			float starY = 0.0F;
			// Keep stars away from the center of the area
			while (Math.abs(starX) < minX && Math.abs(starY) < minY) {
				// The start point (0, 0) always lies inside the excluded box, so at least one
				// random draw happens. A point is redrawn only while it is inside both limits at
				// once, which keeps stars out of a central rectangle. The accepted field is then
				// lifted by 4.2 area heights.
				starX = starAreaWidth * (float) Math.random() - starAreaWidth / 2.0F;
				starY = starAreaHeight * (float) Math.random() - starAreaHeight / 2.0F;
			}
			Matrix.translateM(starMatrices[i], 0, starX, starY + starAreaHeight * 4.2F, 0.0F);
			starTwinkleTimes[i] = System.currentTimeMillis() + (long) (Math.random() * 300000.0);
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				cloudMatrices[i][j] = createIdentityMatrix(cloudSizes[i]);
				scaleToTexture(cloudMatrices[i][j], cloudSizes[i]);
				float cloudWidth = cloudSizes[i].width;
				// Cloud layers grow with j (1, 1.25, 1.5, 1.75). The range spans twice the screen
				// plus one scaled cloud in cloud widths, so a cloud can leave one side fully
				// before wrapping. Example: screen 1080, cloud 540, j = 2: (1080 + 810) × 2 / 540
				// = 7.
				float layerScale = j * 0.25F + 1.0F;
				cloudRanges[i][j] = (screenWidth + cloudWidth * layerScale) * 2.0F / cloudWidth;
				cloudSpeeds[i][j] = (float) (Math.random() * 0.002 + 0.001);
				cloudOffsets[i][j] = (float) Math.random() * cloudRanges[i][j];
				Matrix.translateM(cloudMatrices[i][j], 0, cloudOffsets[i][j],
						screenHeight * layerScale * 0.48F * 2.0F / (cloudSizes[i].height * layerScale), 0.0F);
				if (j == 1) {
					// Layers 1 and 3 are mirrored vertically by a negative y scale; layer 0 keeps
					// its size.
					Matrix.scaleM(cloudMatrices[i][j], 0, layerScale, -layerScale, 0.0F);
				} else if (j == 2) {
					Matrix.scaleM(cloudMatrices[i][j], 0, layerScale, layerScale, 0.0F);
				} else if (j == 3) {
					Matrix.scaleM(cloudMatrices[i][j], 0, layerScale, -layerScale, 0.0F);
				}
			}
		}
		rainMatrix = createIdentityMatrix(rainSize);
		Matrix.translateM(rainMatrix, 0, 0.0F, screenHeight * 0.5F, 0.0F);
		scaleToTexture(rainMatrix, rainSize);
		float rainScale = screenWidth / rainSize.width;
		Matrix.scaleM(rainMatrix, 0, rainScale, rainScale * screenHeight / Math.max(height, width), 1.0F);
		rainStretchedMatrix = rainMatrix.clone();
		Matrix.scaleM(rainStretchedMatrix, 0, 1.0F, 3.0F, 1.0F);
		snowOpacity = 0.85F;
		snowOpacityVariance = 0.15F;
		for (int i = 0; i < 60; i++) {
			snowMatrices[i] = createIdentityMatrix(snowSize);
			scaleToTexture(snowMatrices[i], snowSize);
			TextureSize size = snowSize;
			float rangeX = screenWidth * 2.0F / size.width;
			// Flake i has scale 1 + i/20, so the last of the 60 is 3.95 times the texture size.
			float flakeScale = i / 20.0F + 1.0F;
			snowRangesX[i] = rangeX / flakeScale;
			snowRangesY[i] = screenHeight * 2.0F / size.height / flakeScale;
			Matrix.scaleM(snowMatrices[i], 0, flakeScale, flakeScale, 0.0F);
			snowOffsetsY[i] = snowRangesY[i] * (float) Math.random() - snowRangesY[i] / 2.0F;
			snowOffsetsX[i] = snowRangesX[i] * (float) Math.random() - snowRangesX[i] / 2.0F;
			Matrix.translateM(snowMatrices[i], 0, snowOffsetsX[i], snowOffsetsY[i], 0.0F);
		}
		particleOpacity = 0.5F;
		for (int i = 0; i < 40; i++) {
			float index = i;
			particleScales[i] = (index / 10.0F + 1.0F) * 0.1F;
			particleY[i] = (float) Math.random() * screenHeight - height / 2;
			particleX[i] = (float) Math.random() * screenWidth - width / 2;
			particleRotations[i] = (float) Math.random() * 360.0F;
			particleDirectionsX[i] = (float) Math.random() * 2.0F - 1.0F;
			particleDirectionsY[i] = (float) Math.random() * 2.0F - 1.0F;
			particleSpins[i] = (float) Math.random() * 2.0F - 1.0F;
			// Particle speed is random in ±0.5, multiplied by 1 + i/20, so later particles move up
			// to about twice as fast.
			particleSpeeds[i] = ((float) Math.random() * 2.0F - 1.0F) * 0.5F * (index / 20.0F + 1.0F);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				dropletMatrices[i][j] = createIdentityMatrix(dropletSizes[i]);
				scaleToTexture(dropletMatrices[i][j], dropletSizes[i]);
				float dropletScale = j * 0.25F + 0.75F;
				Matrix.scaleM(dropletMatrices[i][j], 0, dropletScale, dropletScale, 0.0F);
				dropletBaseMatrices[i][j] = dropletMatrices[i][j].clone();
				TextureSize size = dropletSizes[i];
				dropletRangesX[i] = screenWidth * 2.0F / size.width / dropletScale;
				dropletRangesY[i] = screenHeight * 1.5F / size.height / dropletScale;
				float dropletX = dropletRangesX[i] * (float) Math.random() - dropletRangesX[i] / 2.0F;
				float dropletY = dropletRangesY[i] * (float) Math.random();
				float rangeY = dropletRangesY[i];
				Matrix.translateM(dropletMatrices[i][j], 0, dropletX, dropletY - rangeY / 2.0F - rangeY / 6.0F, 0.0F);
				// Droplets first appear 1 to 3 seconds from now and fade 5 to 45 seconds from now.
				dropletAppearTimes[i][j] = System.currentTimeMillis() + 1000L + (long) (Math.random() * 2000.0);
				dropletFadeTimes[i][j] = System.currentTimeMillis() + 5000L + (long) (Math.random() * 40000.0);
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				thunderMatrices[i][j] = createIdentityMatrix(thunderSizes[i]);
				scaleToTexture(thunderMatrices[i][j], thunderSizes[i]);
				Matrix.scaleM(thunderMatrices[i][j], 0, 2.0F, 2.0F, 1.0F);
				if (j == 1) {
					// The second lightning instance is rotated 180 degrees about the y axis, which
					// mirrors it horizontally.
					Matrix.rotateM(thunderMatrices[i][j], 0, 180.0F, 0.0F, 1.0F, 0.0F);
				}
				thunderBaseMatrices[i][j] = thunderMatrices[i][j].clone();
				TextureSize size = thunderSizes[i];
				thunderRangesX[i] = screenWidth * 2.0F / size.width / 4.0F;
				thunderRangesY[i] = screenHeight * 2.0F / size.height / 4.0F;
				float thunderX = thunderRangesX[i] * (float) Math.random() - thunderRangesX[i] / 2.0F;
				float rangeY = thunderRangesY[i];
				Matrix.translateM(thunderMatrices[i][j], 0, thunderX, rangeY - rangeY / ((float) Math.random() + 2.0F), 0.0F);
				thunderAppearTimes[i][j] = System.currentTimeMillis() + (long) (Math.random() * 40000.0);
				thunderFadeTimes[i][j] = System.currentTimeMillis() - 500L;
			}
		}
		// updateButtonsScale needs buttonSize from the texture loads above and fills
		// buttonOffsetX/Y, which the folder matrices below reuse.
		updateButtonsScale();
		setupLightRayMatrix();
		folderButtonMatrices[0] = createIdentityMatrix(folderButtonSize);
		folderButtonBaseMatrices[0] = folderButtonMatrices[0].clone();
		for (int i = 1; i < 10; i++) {
			folderButtonMatrices[i] = folderButtonMatrices[0].clone();
			folderButtonBaseMatrices[i] = folderButtonMatrices[0].clone();
		}
		updateFolderButtonMatrices();
		// A new text renderer is built for every surface change, with the current scaleFactor and
		// shadow setting, because the old one belongs to the previous surface.
		textRenderer = new NativeGlText.GlTextRenderer(context, scaleFactor, shadowsEnabled, foregroundLetterShadows,
				holder.getTextVertexShader(), holder.getTextFragmentShader());
		updateTextRendererColors();
		flareUpdateTime = 0L;
		textUpdateTime = 0L;
		textRenderer.setMatrix(vpMatrix);
		lastSecond = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis);
		updateTimeTexts(currentTimeMillis);
		for (int i = 0; i < 10; i++) {
			updateButtonTitle(i);
		}
		boolean dualMode = WallpaperUtils.isDualModeActive(context);
		// The launcher supplies the scroll offset when the holder's request returns true.
		// Otherwise default launcher mode with dual mode asks through a broadcast, while all other
		// cases use the first offset the holder recorded, or no paging at all.
		if (isDefaultLauncherMode && !dualMode || !holder.requestXOffsetFromLauncher()) {
			if (isDefaultLauncherMode && dualMode) {
				Intent intent = new Intent("ipc_launcher_action");
				intent.setPackage(context.getPackageName());
				intent.putExtra("requestXOffsetToWP", true);
				context.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
			} else {
				float firstXOffsetStep = holder.getFirstXOffsetStep();
				if (pageStep <= 0.0F && firstXOffsetStep > 0.0F) {
					setXOffsetStep(firstXOffsetStep);
					xOffset = holder.getFirstXOffset();
					setXOffsetAndPageStep(xOffset, xOffsetStep, 0);
				} else {
					setXOffsetStep(0.0F);
				}
				if (pageStep > 0.0F) {
					setXOffset(xOffset, xOffsetStep);
					if (backgroundCentered) {
						updateBackgroundOffsets(snapXOffset);
					} else {
						updateBackgroundOffsets(xOffset);
					}
				} else {
					updateBackgroundOffsets(snapXOffset);
				}
			}
			setBackgroundXOffsetNative(backgroundOffset, frontBackgroundOffset, bgAlpha, backgroundCentered);
		}
		buttonsOutline = hasButtonsOutline();
		buttonsGlow = hasButtonsGlow();
		textOutline = hasTextOutline();
		textGlow = hasTextGlow();
		updateFlareSizes();
		// All scene arrays are passed here once. Later changes to them, such as button or
		// background matrices, go through the dedicated native setters instead.
		surfaceChangedNative(width, height, glProgram, uOpacityLoc, uBrightnessLoc, uSuperBrightnessLoc, uRotateEnabledLoc,
				uRotateBrightnessLoc, uRotateBrightnessDepthLoc, uRotateBrightnessMaxLoc, uRotateColorLoc, uRotateColorCenterLoc,
				aPositionLoc, aTextureLoc, uTextureUnitLoc, uVpMatrixLoc, uMMatrixLoc, vpMatrix, isPortrait, lightRayMatrixReady,
				lightRayMatrix, lightRayTexture, lightRayTranslateY, lightRayScaleY, isAndroidNougatOrLater, cloudBackMatrix,
				cloudBackTexture, starMatrices, starGlowTexture, starTexture, starBrightness, starMaxBrightness, starTwinkleTimes,
				rainStretchedMatrix, rainTexture, sunMatrix, sunRotatedMatrix, sunTexture, sunRaysTexture, sunRotation, sunRotating,
				moonTexture, sunGlowTexture, lightMatrix, lightTexture, snowMatrices, snowTexture, snowOffsetsY, snowOffsetsX,
				snowOpacity, snowOpacityVariance, snowRangesX, snowRangesY, particleMatrix, particleBaseMatrix, particleTexture,
				particleX, particleY, particleRotations, particleDirectionsX, particleDirectionsY, particleSpins, particleScales,
				particleSize.width, particleSize.height, particleSpeeds, particleOpacity, cloudMatrices, cloudTextures, cloudSpeeds,
				cloudOffsets, cloudRanges, rainMatrix, dropletMatrices, dropletBaseMatrices, dropletTextures, dropletAppearTimes,
				dropletFadeTimes, dropletRangesX, dropletRangesY, thunderMatrices, thunderBaseMatrices, thunderTextures,
				thunderFadeTimes, thunderAppearTimes, thunderRangesX, thunderRangesY, bigButtonWidth, buttonWidth, shadowsEnabled,
				hasNavBar, screenOffsetY, scaleFactor);
		setButtonsAndTextFlaresNative(buttonsOutline, buttonsGlow, buttonGlowSize, buttonGlowBrightness, textOutline, textGlow,
				textGlowSize, textGlowBrightness, flareSize, flareGlowSize);
		setButtonsPositionNative(buttonMatrices, buttonTexture, buttonOverlayTexture, bigButtonTexture, buttonShadowTexture,
				bigButtonShadowTexture, folderButtonMatrices, folderButtonMatricesCopy, folderButtonTexture, buttonOffsetX, buttonOffsetY);
		setSecondsVisibleNative(secondsVisible);
		setIsTimeFormat24hNative(timeFormat24h);
		if (preloadPending) {
			imageCache.onCacheInit(context, this, true);
			preloadPending = false;
		}
		// Cleared last, so clearImageCache and updateWeather wait until every texture above
		// exists.
		surfaceUpdating = false;
	}

	/**
	 * Reads display preferences, migrates two old preference formats, applies visibility and color
	 * settings to native code, starts or seeds the weather state, and finally compiles the scene
	 * program and sets the camera. Does nothing when a launcher runs outside default launcher
	 * mode. The program is created last, so every later GL call in onSurfaceChanged uses it.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		if (!isDefaultLauncherMode && WallpaperUtils.isLauncherRunning(context)) {
			return;
		}
		surfaceUpdating = true;
		if (holder == null) {
			WallpaperUtils.reportError(context, "Holder is NULL");
			return;
		}
		hasNavBar = WallpaperUtils.hasNavBar(context);
		holder.checkNavBarForSetPaddings(hasNavBar);
		imageCache = ImageCache.getInstance();
		if (imageCache == null) {
			return;
		}
		if (isDefaultLauncherMode && !WallpaperUtils.isDualModeActive(context)) {
			foldersButtonsVisible = false;
			buttonsVisible789 = false;
			buttonsVisible234 = false;
			buttonsVisible01 = false;
		} else {
			if (prefs.contains("buttonsVisible")) {
				// Old single preference is split into per-line preferences
				boolean visible = prefs.getBoolean("buttonsVisible", true);
				// The one old flag is copied to all three line flags, written to the new keys and
				// removed, so this runs only once.
				buttonsVisible789 = visible;
				buttonsVisible234 = visible;
				buttonsVisible01 = visible;
				SettingsManager.putBooleanPref("buttonsVisible01", visible);
				SettingsManager.putBooleanPref("buttonsVisible234", buttonsVisible234);
				SettingsManager.putBooleanPref("buttonsVisible789", buttonsVisible789);
				SettingsManager.removePref("buttonsVisible");
			} else {
				buttonsVisible01 = prefs.getBoolean("buttonsVisible01", true);
				buttonsVisible234 = prefs.getBoolean("buttonsVisible234", true);
				buttonsVisible789 = prefs.getBoolean("buttonsVisible789", false);
			}
			foldersButtonsVisible = prefs.getBoolean("foldersButtonsVisible", true);
		}
		buttonsVibrate = prefs.getBoolean("buttonsVibrate", true);
		clockVisible = prefs.getBoolean("clockVisible", true);
		alarmVisible = prefs.getBoolean("alarmVisible", true);
		dateVisible = prefs.getBoolean("dateVisible", true);
		weatherConditionsVisible = prefs.getBoolean("weatherConditionsVisible", true);
		setClockVisibleNative(clockVisible);
		setAlarmVisibleNative(alarmVisible);
		setDateVisibleNative(dateVisible);
		setWeatherConditionsVisibleNative(weatherConditionsVisible);
		if (prefs.contains("dimClouds")) {
			// The old boolean becomes mode "0" (automatic) when true and "2" (never dim) when
			// false.
			SettingsManager.putStringPref("dimCloudsInt", prefs.getBoolean("dimClouds", true) ? "0" : "2");
			SettingsManager.removePref("dimClouds");
		}
		weatherAnimationVisible = prefs.getBoolean("weatherAnimationVisible", true);
		setWeatherAnimationVisibleNative(weatherAnimationVisible);
		starsVisible = prefs.getBoolean("starsVisible", true);
		setStarsVisibleNative(starsVisible);
		setFontWeight(Integer.parseInt(prefs.getString("fontWeight", "1")));
		sendButtonsVisibilityToLauncher();
		setButtonsVisibleNative(buttonsVisible01, buttonsVisible234, buttonsVisible789, foldersButtonsVisible);
		wallpaperInvertedColor = prefs.getBoolean("wallpaperInvertedColor", false);
		try {
			textColor = Integer.parseInt(prefs.getString("textColor", String.valueOf(Color.WHITE)));
		} catch (Exception e) {
			Log.e(TAG, "Error textColor in preferences " + e, e);
		}
		contrastText = prefs.getBoolean("contrastText", false);
		themeCode = prefs.getInt("themeCode", 1);
		launcherInvertedColor = prefs.getBoolean("launcherInvertedColor", false);
		customMainScreen = Integer.parseInt(prefs.getString("customMainScreen", "0"));
		// Only white and black are accepted as text colors. Anything else resets to white.
		if (textColor != Color.WHITE && textColor != Color.BLACK) {
			// Other stored colors are logged and reset to white.
			Log.e(TAG, "Unexpected color value: " + textColor);
			textColor = Color.WHITE;
		}
		buttonsType = prefs.getInt("buttonsType", 602);
		wpTextColor = prefs.getInt("wpTextColor", 3);
		textColorCode = Integer.parseInt(prefs.getString("textColorCode", "7"));
		font = prefs.getInt("font", 0);
		showOpenEffect = WallpaperUtils.isOpenEffectEnabled();
		setShowOpenEffectNative(showOpenEffect);
		int clockFormat = Integer.parseInt(prefs.getString("clockFormat", "0"));
		// Clock formats: 0 follows the system 12/24-hour setting with seconds, 1 is 24h with
		// seconds, 2 is 12h with seconds, 3 is 24h without seconds, 4 is 12h without seconds.
		// Other values keep the previous settings.
		if (clockFormat == 0) {
			timeFormat24h = DateFormat.is24HourFormat(context);
			secondsVisible = true;
		} else if (clockFormat == 1) {
			timeFormat24h = true;
			secondsVisible = true;
		} else if (clockFormat == 2) {
			timeFormat24h = false;
			secondsVisible = true;
		} else if (clockFormat == 3) {
			timeFormat24h = true;
			secondsVisible = false;
		} else if (clockFormat == 4) {
			timeFormat24h = false;
			secondsVisible = false;
		}
		holder.receiveNextAlarm();
		// Seeding the check time with the update time makes the first second tick measure the
		// period from the last successful data.
		lastWeatherCheckTime = lastWeatherUpdateTime;
		if (!isPreviewMode) {
			holder.refreshInventoryInfo();
			if (weatherUpdatePeriodMinutes != 0) {
				// Without any data the scene shows sun and clouds and forces a request. Data older
				// than 12 hours gets a "not updated for N hours" text. Data older than 30 minutes
				// is requested now with manual set to true; otherwise it counts as up to date.
				if (lastWeatherUpdateTime == -1L) {
					weatherCondition = context.getString(StringIds.weatherNotLoaded);
					sunVisible = true;
					cloudsVisible = true;
					forceWeatherUpdate = true;
				} else if (lastWeatherUpdateTime < System.currentTimeMillis() - 43200000L) {
					int hours = (int) ((System.currentTimeMillis() - lastWeatherUpdateTime) / 3600000L);
					weatherCondition = context.getString(StringIds.weatherNotUpdatedFor) + " "
							+ context.getString(StringIds.weatherHours, hours);
				}
				long now = System.currentTimeMillis();
				if (now > lastWeatherUpdateTime + 1800000L) {
					if (now > lastWeatherCheckTime + 15000L) {
						requestWeatherUpdate(true);
						weatherUpToDate = false;
					}
				} else {
					weatherUpToDate = true;
				}
			} else {
				weatherUpToDate = true;
			}
		} else {
			// Preview shows fixed demo weather with every effect enabled, at day time, so all
			// animations can be seen.
			String condition = context.getString(StringIds.previewWeatherCondition);
			weatherCondition = condition;
			tomorrowTemperature = "";
			temperature = "0\u00b0C";
			sunVisible = true;
			cloudsVisible = true;
			cloudiness = 1;
			rainVisible = true;
			shower = 2;
			snowVisible = true;
			thunderVisible = true;
			dayPeriod = 1;
			setWeatherNative(condition, "", "0\u00b0C", tomorrowText, true, true, 1, fogVisible, true, 2, true, true);
			setDayNative(dayPeriod);
		}
		updateWeather();
		try {
			holder.checkNotificationCounts();
		} catch (Exception e) {
		}
		createProgram(holder.getSceneVertexShader(), holder.getSceneFragmentShader());
		findShaderLocations();
		matricesParams = holder.getMatricesParams();
		setupViewMatrix();
	}

	public void setButtonSubtitle(String subtitle, int index) {
		buttonSubtitles[index] = subtitle;
	}

	/**
	 * Expands a theme code into text color, inversion flags, font, text style and contrast, then
	 * refreshes fonts, titles and flares and persists all of them. Example: code 10 gives black
	 * text, inverted wallpaper colors and plain style 0. Unknown codes change only the stored
	 * code. The button outline and glow values sent are the ones already held.
	 */
	public void setTextColorCode(int code) {
		textColorCode = code;
		switch (code) {
			case 1:
			case 15:
			case 101:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 0;
				contrastText = false;
				break;
			case 2:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 0;
				contrastText = false;
				break;
			case 3:
				textColor = Color.BLACK;
				launcherInvertedColor = true;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 1;
				contrastText = false;
				break;
			case 4:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 1;
				contrastText = false;
				break;
			case 5:
				textColor = Color.BLACK;
				launcherInvertedColor = true;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 2;
				contrastText = false;
				break;
			case 6:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 2;
				contrastText = false;
				break;
			case 7:
			case 16:
			case 17:
			case 701:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 3;
				contrastText = false;
				break;
			case 8:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 3;
				contrastText = false;
				break;
			case 9:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 4;
				contrastText = false;
				break;
			case 10:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = true;
				font = 0;
				wpTextColor = 0;
				contrastText = false;
				break;
			case 11:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 1;
				wpTextColor = 0;
				contrastText = false;
				break;
			case 12:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 1;
				wpTextColor = 0;
				contrastText = false;
				break;
			case 14:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 5;
				contrastText = false;
				break;
			case 18:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 0;
				contrastText = true;
				break;
			case 401:
				textColor = Color.WHITE;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 1;
				contrastText = false;
				break;
			case 1401:
				textColor = Color.BLACK;
				launcherInvertedColor = false;
				wallpaperInvertedColor = false;
				font = 0;
				wpTextColor = 5;
				contrastText = false;
				break;
			default:
				break;
		}
		textOutline = hasTextOutline();
		textGlow = hasTextGlow();
		updateColorAndFonts();
		for (int i = 0; i < 10; i++) {
			updateButtonTitle(i);
		}
		updateFlareSizes();
		setButtonsAndTextFlaresNative(buttonsOutline, buttonsGlow, buttonGlowSize, buttonGlowBrightness, textOutline, textGlow,
				textGlowSize, textGlowBrightness, flareSize, flareGlowSize);
		SettingsManager.putStringPref("textColorCode", String.valueOf(code));
		SettingsManager.putStringPref("textColor", String.valueOf(textColor));
		SettingsManager.putBooleanPref("contrastText", contrastText);
		SettingsManager.putBooleanPref("launcherInvertedColor", launcherInvertedColor);
		SettingsManager.putBooleanPref("wallpaperInvertedColor", wallpaperInvertedColor);
		SettingsManager.putIntPref("wpTextColor", wpTextColor);
		SettingsManager.putIntPref("font", font);
	}

	public void setAlarmVisible(boolean visible) {
		alarmVisible = visible;
		setAlarmVisibleNative(visible);
	}

	public void setStarsVisible(boolean visible) {
		starsVisible = visible;
		setStarsVisibleNative(visible);
	}

	public boolean consumeUserWeatherRequest() {
		if (weatherUpdateRequestedByUser) {
			weatherUpdateRequestedByUser = false;
			return true;
		}
		return false;
	}

	/**
	 * Re-runs both surface callbacks directly with the last size, so it must be called on the
	 * render thread with the context current. Before the first size is known it does nothing.
	 */
	public void recreateSurface() {
		if (width != 0 && height != 0) {
			onSurfaceCreated(null, null);
			onSurfaceChanged(null, width, height);
		}
	}

	public int getTextColorCode() {
		return textColorCode;
	}

	public void setThemeCode(int code) {
		themeCode = code;
		SettingsManager.putIntPref("themeCode", code);
	}

	public int getThemeCode() {
		return themeCode;
	}

	public boolean isTouchLocked() {
		return keyguardLocked;
	}

	/**
	 * Called when the wallpaper becomes visible again; the next update runs the second tick at
	 * once, so time and weather texts are fresh.
	 */
	public void resumeRendering() {
		// pausedFlag and resumedFlag are only written here; lastSecond 0 makes the next update run
		// onSecondTick at once.
		pausedFlag = false;
		resumedFlag = true;
		lastSecond = 0L;
	}

	/**
	 * Recomputes button matrices from the new nav-bar flag and tells the holder to adjust
	 * paddings.
	 */
	public void updateNavbarPadding() {
		hasNavBar = WallpaperUtils.hasNavBar(context);
		holder.checkNavBarForSetPaddings(hasNavBar);
		updateButtonMatrices();
	}

	/**
	 * Opens the line adjustment screen with the adjustments kept here; it sends its changes back
	 * through WPService.
	 */
	public void updateButtonsHeight() {
		Intent intent = new Intent(context, ButtonsAdjustmentActivity.class);
		intent.putExtra("s73", buttonsLine1Adjustment);
		intent.putExtra("s75", buttonsLine2Adjustment);
		intent.putExtra("s77", buttonsAlbumAdjustment);
		intent.putExtra("isFullVersion", isPortrait);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Tap rectangles and visibility go to the launcher only in default launcher mode, so it can
	 * route taps to the right buttons.
	 */
	public void sendTapAreasToLauncher() {
		if (!isDefaultLauncherMode) {
			return;
		}
		Intent intent = new Intent("ipc_launcher_action");
		intent.setPackage(context.getPackageName());
		intent.putExtra("buttonsTapArea", true);
		intent.putExtra("buttonXMin", buttonXMins);
		intent.putExtra("buttonXMax", buttonXMaxs);
		intent.putExtra("buttonYMin", buttonYMins);
		intent.putExtra("buttonYMax", buttonYMaxs);
		intent.putExtra("buttonsVisible01", buttonsVisible01);
		intent.putExtra("buttonsVisible234", buttonsVisible234);
		intent.putExtra("buttonsVisible789", buttonsVisible789);
		intent.putExtra("foldersButtonsVisible", foldersButtonsVisible);
		context.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
	}

	public void setButtonsVibrate(boolean vibrate) {
		buttonsVibrate = vibrate;
	}

	public void setTemperatureInC(boolean inCelsius) {
		isTemperatureInC = inCelsius;
	}

	/**
	 * Sends the tap areas together with clock layout and visibility in one broadcast, whatever the
	 * launcher mode.
	 */
	public void sendButtonsHeightToLauncher() {
		Intent intent = new Intent("ipc_launcher_action");
		intent.setPackage(context.getPackageName());
		intent.putExtra("setButtonsHeight", true);
		intent.putExtra("buttonXMin", buttonXMins);
		intent.putExtra("buttonXMax", buttonXMaxs);
		intent.putExtra("buttonYMin", buttonYMins);
		intent.putExtra("buttonYMax", buttonYMaxs);
		intent.putExtra("buttonsVisible01", buttonsVisible01);
		intent.putExtra("buttonsVisible234", buttonsVisible234);
		intent.putExtra("buttonsVisible789", buttonsVisible789);
		intent.putExtra("foldersButtonsVisible", foldersButtonsVisible);
		intent.putExtra("xClockPosition", clockX);
		intent.putExtra("yClockPosition", clockY);
		intent.putExtra("zoomClock", zoomClock);
		intent.putExtra("height", height);
		intent.putExtra("width", width);
		intent.putExtra("isTimeFormat24h", timeFormat24h);
		intent.putExtra("secondsVisible", secondsVisible);
		intent.putExtra("dateVisible", dateVisible);
		intent.putExtra("clockVisible", clockVisible);
		intent.putExtra("weatherConditionsVisible", weatherConditionsVisible);
		intent.putExtra("hasNavBar", hasNavBar);
		context.sendBroadcast(intent, "com.zalrevio.permission.INTERNAL_BROADCAST");
	}

	public int getBackgroundPlace() {
		return backgroundPlace;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Pushes changed weather first, then runs at most one second tick per call, and only when the
	 * epoch second advanced.
	 */
	public void update() {
		if (weatherChanged && !isPreviewMode) {
			updateWeather();
		}
		long currentTimeMillis = System.currentTimeMillis();
		TimeUnit unit = TimeUnit.MILLISECONDS;
		// Updates only when the seconds value changes
		if (lastSecond < unit.toSeconds(currentTimeMillis)) {
			// If several seconds passed between calls, only one tick runs, with the current time.
			lastSecond = unit.toSeconds(currentTimeMillis);
			onSecondTick(currentTimeMillis);
		}
	}

	/**
	 * Persists the place at once and leaves loading to the next frame.
	 */
	void setBackgroundPlace(int place) {
		SettingsManager.putIntPref("backgroundBitmapPlace", place);
		requestBackgroundChange(place, true);
	}

	public void setWeatherUpdatePeriod(int minutes) {
		weatherUpdatePeriodMinutes = minutes;
	}

	/**
	 * Showing buttons 0 and 1 resets stored adjustments only when the folder buttons are hidden.
	 */
	public void setButtonsVisible01(boolean visible) {
		if (isDefaultLauncherMode && !WallpaperUtils.isDualModeActive(context)) {
			return;
		}
		if (visible && !foldersButtonsVisible) {
			resetAdjustments();
		}
		buttonsVisible01 = visible;
		setButtonsVisibleNative(visible, buttonsVisible234, buttonsVisible789, foldersButtonsVisible);
		sendButtonsVisibilityToLauncher();
	}

	public void setWeatherAnimationVisible(boolean visible) {
		weatherAnimationVisible = visible;
		setWeatherAnimationVisibleNative(visible);
	}

	void stopButtonAnimation() {
		buttonAnimationStopped = true;
		stopButtonAnimationNative();
	}

	/**
	 * Native draw call for one frame; the flags and rotation come from the holder each frame.
	 */
	private static native void drawFrameNative(boolean keyguardLocked, boolean movableBackgroundEnabled,
			boolean flaresEnabled, float rotationX, float rotationY);

	private static native void initNativeRenderer(boolean isPreview);

	private static native void onButtonPressedNative(int index);

	private static native void setAlarmVisibleNative(boolean alarmVisible);

	/**
	 * Receives the GL texture ids (-9999 when absent), layer matrices and aspect ratios, and the
	 * effect parameters chosen in updateBackground.
	 */
	private static native void setBackgroundNative(int backgroundPlace, int backgroundTexture, int frontBackgroundTexture,
			float[] backgroundMatrix, float[] frontBackgroundMatrix, float backgroundAspect, float frontBackgroundAspect,
			boolean frontLayerEffect, boolean flatBackgroundEffect, boolean frontLayerGlow, float zoom, float tintPosition,
			float saturation, float tintStrength, float brightness, float parallaxStepY, float parallaxStepX,
			boolean showSystemWallpaper);

	/**
	 * Receives the layer shifts from updateBackgroundOffsets, the fade alpha and whether the
	 * background sits on its snap page.
	 */
	private static native void setBackgroundXOffsetNative(float backgroundOffset, float frontBackgroundOffset, float alpha,
			boolean centered);

	private static native void setButtonTitleNative(int index, String title, int titleType);

	private static native void setButtonsAndTextFlaresNative(boolean buttonsOutline, boolean buttonsGlow, float buttonGlowSize,
			float buttonGlowBrightness, boolean textOutline, boolean textGlow, float textGlowSize, float textGlowBrightness,
			int flareSize, int flareGlowSize);

	private static native void setButtonsPositionNative(float[][] buttonMatrices, int buttonTexture, int buttonOverlayTexture,
			int bigButtonTexture, int buttonShadowTexture, int bigButtonShadowTexture, float[][] folderButtonMatrices,
			float[][] folderButtonMatricesCopy, int folderButtonTexture, float[] offsetsX, float[] offsetsY);

	private static native void setButtonsVisibleNative(boolean buttonsVisible01, boolean buttonsVisible234,
			boolean buttonsVisible789, boolean foldersButtonsVisible);

	private static native void setClockAdjustmentNative(float xClockPosition, float yClockPosition, float zoomClock);

	private static native void setClockVisibleNative(boolean clockVisible);

	private static native void setColorAndFontsNative(int textColor, String thinFont, String lightFont, String regularFont,
			String boldFont, int textSize1, int textSize2, int textSize3, float paddingX, float paddingY, boolean contrastText);

	private static native void setDateVisibleNative(boolean dateVisible);

	private static native void setDayNative(int dayPeriod);

	private static native void setDimCloudsNative(boolean dimClouds);

	private static native void setIsTimeFormat24hNative(boolean isTimeFormat24h);

	private static native void setNextAlarmNative(String nextAlarm);

	private static native void setSecondsVisibleNative(boolean secondsVisible);

	private static native void setShadowsNative(boolean shadowsEnabled);

	private static native void setShowOpenEffectNative(boolean showOpenEffect);

	private static native void setStarsVisibleNative(boolean starsVisible);

	private static native void setTimeVariablesNative(String hour, String minute, String ampm, String second,
			String day, String month, String weekday);

	private static native void setWeatherAnimationVisibleNative(boolean weatherAnimationVisible);

	private static native void setWeatherConditionsVisibleNative(boolean weatherVisible);

	private static native void setWeatherNative(String weatherCondition, String tomorrowTemperature, String temperature,
			String tomorrowText, boolean sunVisible, boolean cloudsVisible, int cloudiness, boolean fogVisible,
			boolean rainVisible, int shower, boolean snowVisible, boolean thunderVisible);

	private static native void stopButtonAnimationNative();

	/**
	 * Receives every scene texture, matrix, random seed array and program location once per
	 * surface change, in the order built by onSurfaceChanged.
	 */
	private static native void surfaceChangedNative(int width, int height, int program, int opacityLoc, int brightnessLoc,
			int superBrightnessLoc, int rotateEnabledLoc, int rotateBrightnessLoc, int rotateBrightnessDepthLoc,
			int rotateBrightnessMaxLoc, int rotateColorLoc, int rotateColorCenterLoc, int positionLoc, int textureLoc,
			int textureUnitLoc, int vpMatrixLoc, int mMatrixLoc, float[] vpMatrix, boolean isPortrait,
			boolean lightRayMatrixReady, float[] lightRayMatrix, int lightRayTexture, float lightRayTranslateY,
			float lightRayScaleY, boolean isAndroidNougatOrLater, float[] cloudBackMatrix, int cloudBackTexture,
			float[][] starMatrices, int starGlowTexture, int starTexture, float[] starBrightness, float[] starMaxBrightness,
			long[] starTwinkleTimes, float[] rainStretchedMatrix, int rainTexture, float[] sunMatrix,
			float[] sunRotatedMatrix, int sunTexture, int sunRaysTexture, float sunRotation, boolean sunRotating,
			int moonTexture, int sunGlowTexture, float[] lightMatrix, int lightTexture, float[][] snowMatrices,
			int snowTexture, float[] snowOffsetsY, float[] snowOffsetsX, float snowOpacity, float snowOpacityVariance,
			float[] snowRangesX, float[] snowRangesY, float[] particleMatrix, float[] particleBaseMatrix,
			int particleTexture, float[] particleX, float[] particleY, float[] particleRotations,
			float[] particleDirectionsX, float[] particleDirectionsY, float[] particleSpins, float[] particleScales,
			float particleWidth, float particleHeight, float[] particleSpeeds, float particleOpacity,
			float[][][] cloudMatrices, int[] cloudTextures, float[][] cloudSpeeds, float[][] cloudOffsets,
			float[][] cloudRanges, float[] rainMatrix, float[][][] dropletMatrices, float[][][] dropletBaseMatrices,
			int[] dropletTextures, long[][] dropletAppearTimes, long[][] dropletFadeTimes, float[] dropletRangesX,
			float[] dropletRangesY, float[][][] thunderMatrices, float[][][] thunderBaseMatrices, int[] thunderTextures,
			long[][] thunderFadeTimes, long[][] thunderAppearTimes, float[] thunderRangesX, float[] thunderRangesY,
			int bigButtonWidth, int buttonWidth, boolean shadowsEnabled, boolean hasNavBar, float screenOffsetY,
			float scaleFactor);

	/**
	 * Pixel size of a texture with height/width as aspect. It is an inner class because the bitmap
	 * constructor reads the renderer's current scaleFactor.
	 */
	private class TextureSize {
		int height;
		int width;
		float aspect;

		/**
		 * Example: a 200×100 bitmap at scaleFactor 1.5 gives width 300, height 150 and aspect 0.5.
		 * Sizes are rounded to whole pixels.
		 */
		TextureSize(Bitmap bitmap) {
			height = Math.round(bitmap.getHeight() * scaleFactor);
			width = Math.round(bitmap.getWidth() * scaleFactor);
			aspect = (float) height / width;
		}

		/**
		 * Used for backgrounds with backgroundScale instead of scaleFactor. Example: 1080×2160 at
		 * 0.5 gives 540×1080 and aspect 2.
		 */
		TextureSize(int sourceWidth, int sourceHeight, float scale) {
			height = Math.round(sourceHeight * scale);
			width = Math.round(sourceWidth * scale);
			aspect = (float) height / width;
		}
	}
}
