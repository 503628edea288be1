package com.garlerel.zjjk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.bean.AddressPVModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is and the addresses around it: the fix comes from Android's
 * LocationManager, the nearby addresses from Android's Geocoder. The fix is kept in Declare's
 * latitude, longitude and city, and handed to {@link OnPoiCallback#onLocation}; the addresses go
 * to {@link OnPoiCallback#onSuccess}. Every callback runs on the main thread. poiSearch may be
 * called again on the same object; destroyLocation stops a search that is under way.
 */
public class AMapPoiSearchUtils {

	public interface OnPoiCallback {
		/** The addresses near the fix, as texts and as models (same order). */
		void onSuccess(String[] addressArr, List<AddressPVModel> list);

		/** The fix: its coordinates, and the nearest address when one was found. */
		void onLocation(AddressPVModel model);

		void onError(String msg);
	}

	/** How long to wait for a fix before giving up. */
	private static final long FIX_TIMEOUT = 20 * 1000;
	/** A last known fix younger than this is used at once. */
	private static final long FRESH_FIX_AGE = 2 * 60 * 1000;
	private static final int MAX_ADDRESSES = 10;

	private final Context context;
	private final OnPoiCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Runnable timeoutTask;
	/** Counts searches; the result of a search that is no longer the current one is dropped. */
	private int searchId;

	public AMapPoiSearchUtils(Context context, OnPoiCallback callback) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.callback = callback;
	}

	/** Takes a fix and looks up the addresses around it. */
	public void poiSearch() {
		stopUpdates();
		final int id = ++searchId;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			postError(id, "定位失败，无法使用定位服务");
			return;
		}
		if (!hasLocationPermission()) {
			postError(id, "定位失败，没有定位权限");
			return;
		}
		try {
			final Location lastFix = lastKnownFix();
			if (lastFix != null && System.currentTimeMillis() - lastFix.getTime() < FRESH_FIX_AGE) {
				lookUpAddresses(id, lastFix);
				return;
			}
			String provider = enabledProvider();
			if (provider == null) {
				if (lastFix != null) {
					lookUpAddresses(id, lastFix);
				} else {
					postError(id, "定位失败，请打开定位服务");
				}
				return;
			}
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (id != searchId) {
						return;
					}
					stopUpdates();
					lookUpAddresses(id, location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					if (id != searchId) {
						return;
					}
					stopUpdates();
					if (lastFix != null) {
						lookUpAddresses(id, lastFix);
					} else {
						callback.onError("定位超时");
					}
				}
			};
			handler.postDelayed(timeoutTask, FIX_TIMEOUT);
		} catch (SecurityException e) {
			stopUpdates();
			postError(id, "定位失败，没有定位权限");
		} catch (IllegalArgumentException e) {
			stopUpdates();
			postError(id, "定位失败，无法使用定位服务");
		}
	}

	/** Stops a search under way; its result is not delivered. */
	public void destroyLocation() {
		searchId++;
		stopUpdates();
	}

	private void stopUpdates() {
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		if (locationManager != null && locationListener != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		locationListener = null;
	}

	private boolean hasLocationPermission() {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/** The newest last known fix of any provider, or null. */
	private Location lastKnownFix() {
		Location newest = null;
		for (String provider : locationManager.getProviders(false)) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/** The network provider if it is on (quicker), else GPS, else any that is on; null if none is. */
	private String enabledProvider() {
		List<String> enabled = locationManager.getProviders(true);
		if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		if (enabled.contains(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		for (String provider : enabled) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				return provider;
			}
		}
		return null;
	}

	/** Looks up the addresses around the fix off the main thread, then delivers the fix and them. */
	private void lookUpAddresses(final int id, final Location fix) {
		final double latitude = fix.getLatitude();
		final double longitude = fix.getLongitude();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Address> found = null;
				if (Geocoder.isPresent()) {
					try {
						found = new Geocoder(context, Locale.getDefault())
								.getFromLocation(latitude, longitude, MAX_ADDRESSES);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final List<Address> addresses = found == null ? new ArrayList<Address>() : found;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (id == searchId) {
							deliver(latitude, longitude, addresses);
						}
					}
				});
			}
		}, "poiSearch").start();
	}

	private void deliver(double latitude, double longitude, List<Address> addresses) {
		List<AddressPVModel> list = new ArrayList<AddressPVModel>();
		String city = null;
		for (Address address : addresses) {
			String text = addressText(address);
			if (text.length() == 0) {
				continue;
			}
			list.add(new AddressPVModel(text,
					address.hasLatitude() ? address.getLatitude() : latitude,
					address.hasLongitude() ? address.getLongitude() : longitude));
			if (city == null) {
				city = cityOf(address);
			}
		}

		Declare declare = Declare.getInstance();
		declare.latitude = latitude;
		declare.longitude = longitude;
		if (city != null) {
			declare.city = city;
		}

		callback.onLocation(new AddressPVModel(list.isEmpty() ? null : list.get(0).address, latitude, longitude));
		if (list.isEmpty()) {
			callback.onError("定位失败，未找到附近的地址");
			return;
		}
		String[] addressArr = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			addressArr[i] = list.get(i).address;
		}
		callback.onSuccess(addressArr, list);
	}

	private void postError(final int id, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (id == searchId) {
					callback.onError(message);
				}
			}
		});
	}

	/** The address's first line (the whole address), or its named parts when it has no lines. */
	private static String addressText(Address address) {
		if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
			return address.getAddressLine(0);
		}
		StringBuilder text = new StringBuilder();
		appendPart(text, address.getAdminArea());
		appendPart(text, address.getLocality());
		appendPart(text, address.getSubLocality());
		appendPart(text, address.getThoroughfare());
		appendPart(text, address.getSubThoroughfare());
		appendPart(text, address.getFeatureName());
		return text.toString();
	}

	private static void appendPart(StringBuilder text, String part) {
		if (part != null && part.length() > 0 && text.indexOf(part) < 0) {
			text.append(part);
		}
	}

	private static String cityOf(Address address) {
		if (address.getLocality() != null && address.getLocality().length() > 0) {
			return address.getLocality();
		}
		if (address.getSubAdminArea() != null && address.getSubAdminArea().length() > 0) {
			return address.getSubAdminArea();
		}
		return address.getAdminArea();
	}
}
