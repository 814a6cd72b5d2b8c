/*
 * Lazily creates one shared instance that holds the system location manager, but only if the
 * service's location flag is on when the instance is first built. On resume, it asks every enabled
 * provider for its last known fix and stores each non-null fix as text in user defaults.
 * getLastLocation rebuilds a Location from those stored strings. Later providers in the loop
 * overwrite earlier ones, so the saved pair comes from the last provider that had a fix.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class MRGSLocationService {

	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	int updateTime = 10 * 60 * 1000;

	int updateDistance = 100;

	private static MRGSLocationService _instance = null;

	private LocationManager _locationManager = null;
	private final String LATITUDE = "location latitude";
	private final String LONGITUDE = "location longitude";

	/**
	 * Synchronized so that concurrent first calls construct and initialize just one instance.
	 */
	static public synchronized MRGSLocationService instance() {
		if(_instance == null) {
			_instance = new MRGSLocationService();
			_instance.initialization();
		}
		return _instance;
	}

	private void initialization() {
		// If the flag is off at the first call, the manager stays null and onResume does nothing
		// for the life of the instance.
		if(MRGService.instance()._locations) {
			_locationManager = (LocationManager) MRGService.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
	
	public Location getLastLocation() {
		// The provider label is always GPS, whichever provider supplied the stored values; with
		// nothing saved, the "0" defaults give latitude and longitude 0.0.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(MRGS.getUserDefaults(LATITUDE, "0")));
		location.setLongitude(Double.parseDouble(MRGS.getUserDefaults(LONGITUDE, "0")));
		return location;
	}
	
	void saveLastLocation(Location location) {
		MRGSDevice.instance().locationManagerUpdate(location);
		// Coordinates are stored as decimal strings, which getLastLocation parses back with
		// Double.parseDouble.
		MRGS.setUserDefaults(LATITUDE, ""+location.getLatitude());
		MRGS.setUserDefaults(LONGITUDE, ""+location.getLongitude());		
	}
	
    void onResume(){
    	try {
	        if(_locationManager != null && MRGService.instance()._locations) {
	            // Either coarse or fine location permission is enough to read last known fixes.
	            if (MRGS.checkPermission(MRGService.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) 
	            		|| MRGS.checkPermission(MRGService.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
	            	List<String> providers = _locationManager.getProviders(true);
		        	if (providers != null) {
		        		for (String providerName : providers) {
		                   Location location = _locationManager.getLastKnownLocation(providerName);
		                   if (location != null) {
		                	   saveLastLocation(location);
		                   }
			        	}
		        	}
	            }
	        }
    	} catch (Exception e) {
    		// Any exception from the provider calls is logged and swallowed, so the resume path
    		// carries on.
    		MRGSLog.error("Location Manager error - " + e.getMessage(), e);
    	}
    }
    
    void onPause(){
    }
}
