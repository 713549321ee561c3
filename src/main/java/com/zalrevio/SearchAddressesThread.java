/*
 * Looks up addresses for one query on its own thread and reports the outcome through
 * SettingsManager's LiveData. It tries the platform Geocoder when one is present, then each
 * fallback geocoder in turn while the result so far is null or empty. Every source is asked for at
 * most 10 results. cancel only suppresses the report, and the lookups still run to the end.
 */
package com.zalrevio;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import app.weather.Geocoders;

public class SearchAddressesThread extends Thread
{
	private String query;
	private boolean cancelled = false;
	
	public SearchAddressesThread(String query)
	{
		this.query = query;
		// The thread starts as soon as it is built, so callers must not call start again, which
		// Thread rejects with IllegalThreadStateException.
		start();
	}
	
	public void cancel()
	{
		cancelled = true;
	}
	
	@Override
	public void run()
	{
		List<Address> addresses = null;
		SettingsManager settingsManager = SettingsManager.peekInstance();
		
		// Without a SettingsManager instance nothing is searched and nothing is posted.
		if(settingsManager == null)
		{
			return;
		}
		
		// If the platform Geocoder throws, the first fallback is skipped, because its
		// null-or-empty check sits inside this try. Control goes to the catch and then straight to
		// the last fallback.
		try
		{
			if(Geocoder.isPresent())
			{
				Geocoder coder = new Geocoder(new WeakReference<>(settingsManager.getContext()).get(),
										 WallpaperUtils.getAppLocale());
				addresses = coder.getFromLocationName(query, 10);
			}
			if(addresses == null || addresses.isEmpty())
			{
				Log.e("SearchAddressesThread", "Android geocoder is not present or got empty result, try Google geocoder");
				addresses = Geocoders.GoogleGeocoder.findAddresses(query, 10);
			}
		}
		catch(Exception e)
		{
			Log.e("SearchAddressesThread", "Geocoder error", e);
		}
		
		if(addresses == null || addresses.isEmpty())
		{
			Log.e("SearchAddressesThread", "Error getting addresses from internal and Google geocoders, try OSM");
			// This lookup sits outside the try, so an exception thrown here ends the thread with
			// nothing posted.
			addresses = Geocoders.OsmGeocoder.getInstance().findAddresses(query, 10);
		}
		
		// cancelled is checked only here, after every lookup has finished.
		if(cancelled)
		{
			return;
		}
		else
		{
			// A null list is reported as code 2 and an empty list as code 3, keeping "failed"
			// apart from "nothing found".
			if(addresses == null)
			{
				Log.e("SearchAddressesThread", "Error getting addresses");
				settingsManager.getSearchStatusLiveData().postValue(2);
			}
			else if(addresses.size() > 0)
			{
				// postValue is used because this runs on a worker thread. A non-empty list goes to
				// the addresses LiveData, and no status code is posted.
				settingsManager.getAddressesLiveData().postValue(addresses);
			}
			else
			{
				settingsManager.getSearchStatusLiveData().postValue(3);
			}
		}
	}
}
