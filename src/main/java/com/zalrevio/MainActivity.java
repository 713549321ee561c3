/*
 * Routes the app's entry activity to its next screen, based on whether this app's launcher is the
 * default home and whether its live wallpaper is active. onCreate forwards to the preferences
 * (through the wallpaper service or directly) or to the launcher activity, or it shows a layout
 * whose two buttons are handled by onClick. checkDefaultLauncher sends the user to the home
 * chooser or to the system home settings, sometimes after a ten second timer that onDestroy
 * cancels. launchPreferences, launchLauncher and launchHomeScreen finish and remove this task
 * before starting their target, and they only log a failure to start.
 */
package com.zalrevio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener
{
	/**
	 * Holds the pending delayed run of the home-settings runnable. It is replaced each time a run
	 * is scheduled and cancelled in onDestroy, so no queued task fires after the activity is gone.
	 */
	Timer timer;
	final private void logInstall(String line)
	{
		Log.i("FI_INSTALL", line);
	}
	
	/**
	 * The service class name is built at runtime as the package name plus ".WPService", so that
	 * service has to sit in the package root. Both branches pass the extra s101 = true.
	 */
	private void launchPreferences(boolean viaService)
	{
		if(!viaService) //direct via activity
		{
			Intent intent = new Intent(this, WPPreferencesActivity.class);
			intent.putExtra("s101", true);
			finishAndRemoveTask();
			logInstall("Preferences activity launched");
			try
			{
				startActivity(intent);
			}
			catch (Exception ex)
			{
				Log.e("MainActivity", "Error startActivity: ", ex);
			}
		}
		else // via service
		{
			Intent intent = new Intent();
			String appPackageName = getPackageName();
			String wpserviceClassName = appPackageName + ".WPService";
			intent.setComponent(new ComponentName(appPackageName, 
						wpserviceClassName));
			intent.putExtra("s101", true);
			finishAndRemoveTask();
			logInstall("Preferences activity launched");
			try
			{
				startService(intent);
			}
			catch (Exception ex)
			{
				Log.e("MainActivity", "Error start WP Service", ex);
			}
		}
	}
	
	/**
	 * Reads FLAG_HW_HOME_INTENT_FROM_SYSTEM by reflection only when Build.BRAND matches. getInt on
	 * a static field ignores its object argument. A missing field, any other reflection error, or
	 * a zero value all give false.
	 */
	private static boolean hasHuaweiHomeFlag()
	{
		if ("huawei".equalsIgnoreCase(Build.BRAND))
		{
			try
			{
				Field f = Intent.class.getField("FLAG_HW_HOME_INTENT_FROM_SYSTEM");
				f.setAccessible(true);
				return f.getInt(Intent.class) != 0;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	
	final private void checkDefaultLauncher()
	{
		boolean inList = false;
		final Intent queryIntent = new Intent(Intent.ACTION_MAIN);
		queryIntent.addCategory(Intent.CATEGORY_HOME);
		//Check for default launcher is set
		final ResolveInfo defaultResolveInfo =
		getPackageManager().resolveActivity(queryIntent, 0);
		if(defaultResolveInfo != null)
		{
			final List<ResolveInfo> allHomeLaunchers =
				getPackageManager().queryIntentActivities(queryIntent, 0);
			for(ResolveInfo resolveInfo : allHomeLaunchers)
			{
				if (resolveInfo.activityInfo.name.equals(defaultResolveInfo.activityInfo.name) &&
					resolveInfo.activityInfo.packageName.equals(defaultResolveInfo.activityInfo.packageName))
				{
					inList = true;
					break;
				}	
			}
		}
		logInstall("In resolve info list = " + inList);
		// With no usable default home, a hint toast is shown and the plain HOME intent brings up
		// the system chooser. This activity is finished first.
		if(!inList)
		{
			logInstall("no default launcher set, try to show pop-up");
			final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_HOME);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Toast.makeText(getApplicationContext(), getString(StringIds.chooseLauncherHint), Toast.LENGTH_LONG).show();
			finishAndRemoveTask();
			try
			{
				startActivity(launchIntent);
			}
			catch (Exception ex)
			{
				Log.e("MainActivity", "Error start activity intent", ex);
			}
			return;
		}
		//Check if FI is default launcher
		if(defaultResolveInfo.activityInfo.packageName.equalsIgnoreCase(getPackageName()))
		{
			logInstall("FI launcher detected 2");
			launchHomeScreen();
			return;
		}
		//Another launcher is default: open the home settings, or the launcher chooser if that fails
		final WeakReference<Context> contextRef = new WeakReference<Context>(getApplicationContext());
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				final Context context = contextRef.get();
				// If the application context has been collected by the time the runnable runs, it
				// does nothing.
				if(context != null)
				{
					final PackageManager packageManager = context.getPackageManager();
					if(packageManager != null)
					{
					Intent intent = null;
					final boolean hasHuaweiHomeFlag = hasHuaweiHomeFlag();
					try
					{
						// On the matched brand a vendor settings action is used. Elsewhere the
						// standard home-settings screen is used.
						if(hasHuaweiHomeFlag)
						{
						intent = new Intent("com.android.settings.PREFERRED_SETTINGS");
						}
						else
						{
						intent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						if(!hasHuaweiHomeFlag)
						{
							// API 24 to 28 get their own hint text. Only the message differs; the
							// intent is the same.
							if(Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 28)
							{
								Toast.makeText(context, getString(StringIds.homeSettingsHintApi24To28), Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(context, getString(StringIds.homeSettingsHint), Toast.LENGTH_LONG).show();
							}
							try
							{
								context.startActivity(intent);
							}
							catch(Exception ex)
							{
								Log.e("MainActivity", "Error start activity intent", ex);
							}
							return;
						}
						else
						{
							logInstall("Huawei detected");
							Toast.makeText(context, getString(StringIds.huaweiHomeSettingsHint), Toast.LENGTH_LONG).show();
						}
						// The vendor action is started only when some activity resolves it.
						// Otherwise the runnable returns without further action.
						if(packageManager.resolveActivity(intent, 0) != null)
						{
							try
							{
								context.startActivity(intent);
							}
							catch(Exception ex)
							{
								Log.e("MainActivity", "Error start activity intent", ex);
							}
							return;
						}
					}
					catch(Exception ex)
					{
						// Only exceptions that the inner handlers don't catch reach here, such as
						// those from resolveActivity or a toast. The LauncherAlias component is
						// enabled, the HOME chooser is started, and the alias is disabled again.
						// DONT_KILL_APP keeps the process alive across both state changes.
						logInstall("another launcher is default, can't go to settings, try to show pop-up");
						final String appPackageName = getPackageName();
						final String activityLaunchAlias = appPackageName + ".launcher.LauncherAlias";
						final ComponentName newName = new ComponentName(appPackageName, activityLaunchAlias);
						packageManager.setComponentEnabledSetting(newName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
						Toast.makeText(context, getString(StringIds.chooseLauncherHint), Toast.LENGTH_LONG).show();
						final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
						launchIntent.addCategory(Intent.CATEGORY_HOME);
						try
						{
							context.startActivity(launchIntent);
						}
						catch(Exception ex2)
						{
							Log.e("MainActivity", "Error start activity intent", ex2);
						}
						packageManager.setComponentEnabledSetting(newName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					}
					}
				}
				}
			};
			SharedPreferences prefs = SettingsManager.getPrefs();
			// If no preferences are available or firstLaunchTimeStamp is already stored, the
			// settings open at once. When the key is absent, the runnable is scheduled 10000 ms
			// later.
			if(prefs == null || prefs.contains("firstLaunchTimeStamp"))
			{
				logInstall("another launcher is default, try to show settings");
				runnable.run();
			}
			else
			{
				logInstall("another launcher is default, try to show settings after 10 seconds");
				// An earlier timer is cancelled first, so repeated clicks leave a single pending
				// run. The TimerTask fires on the Timer's own thread and posts the runnable to the
				// UI thread, because the runnable shows toasts and starts activities.
				if(timer != null)
					timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							MainActivity.this.runOnUiThread(runnable);
						}
					}, 10000); //show settings after 10 seconds
			}
			return;	
	}
	
	
	/**
	 * Starts <package>.launcher.Launcher in a new task, with CLEAR_TOP and RESET_TASK_IF_NEEDED,
	 * kept out of recents, and with offerToSetMyLauncherAsDefaultIfNeed set to true.
	 */
	final private void launchLauncher()
	{
		Intent intent = new Intent();
		String appPackageName = getPackageName();
		String launcherClassName = appPackageName + ".launcher.Launcher";
		intent.setComponent(new ComponentName(appPackageName,
							launcherClassName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("offerToSetMyLauncherAsDefaultIfNeed", true);
		finishAndRemoveTask();
		try
		{
			startActivity(intent);
		}
		catch (Exception ex)
		{
			Log.e("MainActivity", "Error start Launcher: ", ex);
		}
	}
	
		final private void launchHomeScreen()
		{
		// Uses the same flags as launchLauncher, but the target is whatever HOME resolves to. It
		// is called only from checkDefaultLauncher, after that method has found this app to be the
		// default home.
		final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_HOME);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        finishAndRemoveTask();
        try
        {
        	startActivity(launchIntent);
        }
		catch (Exception ex)
    	{
			Log.e("MainActivity", "Error start activity intent", ex);
		}
	}
	
	@Override
	public void onClick(View source)
	{
		// onCreate sets this listener on two buttons. The launcher button runs
		// checkDefaultLauncher. The other button opens the preferences through the service when
		// the wallpaper is active; otherwise it calls offerLiveWallpaper and finishes.
		if(source.getId() == ViewIds.setLauncherButton)
		{
			checkDefaultLauncher();
		}
		else if(WallpaperUtils.isLiveWallpaperActive(this))
		{
			launchPreferences(true);
		}
		else
		{
			WallpaperUtils.offerLiveWallpaper(this);
			finishAndRemoveTask();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// There are four cases. Default launcher with active wallpaper opens the preferences
		// through the service. Default launcher with inactive wallpaper opens the launcher when no
		// SettingsManager instance exists yet, and the preferences directly otherwise. Not default
		// but active wallpaper shows the offer layout. Neither opens the launcher.
		if(WallpaperUtils.isDefaultLauncher(this))
		{
			logInstall("FI launcher detected");
			if(WallpaperUtils.isLiveWallpaperActive(this))
			{
				logInstall("FI WP detected");
				launchPreferences(true);
			}
			else
			{
				logInstall("FI WP not detected");
				if (SettingsManager.peekInstance() == null)
				{
					launchLauncher();
				}
				else
				{
					launchPreferences(false);
				}
			}
		}
		else
		{
			logInstall("FI launcher not detected");
			if(WallpaperUtils.isLiveWallpaperActive(this))
			{
				logInstall("FI WP detected, offer to install launcher or go settings");
				// This is the only branch that shows a layout and keeps the activity open. Every
				// other branch forwards to another component and finishes.
				setContentView(LayoutIds.offerLauncherLayout);
				TextView messageText = findViewById(ViewIds.messageText);
				messageText.setText(StringIds.offerLauncherMessage);
				Button button = findViewById(ViewIds.setLauncherButton);
				button.setOnClickListener(this);
				button = findViewById(ViewIds.wallpaperSettingsButton);
				button.setOnClickListener(this);
				button.setText(StringIds.wallpaperSettingsLabel);
			}
			else // both launcher and wp are not actual, launch launcher activity
			{
				logInstall("FI WP not detected; show the launcher activity");
				launchLauncher();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
