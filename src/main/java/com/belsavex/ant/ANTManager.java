/*
 * Holds the process-wide singleton through which ANTDiscovery shares its three scan controllers,
 * plus helpers that check whether the ANT+ plugins are installed and that build a readable device
 * name from Build fields. GetInstance creates the instance lazily without locking, and each
 * constructor run refills the static supportedDevices list.
 */
package com.belsavex.ant;

import android.content.Context;
import android.os.Build;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.belsavex.logger.Logger;

import java.util.ArrayList;

public class ANTManager {

	private static ANTManager instance = null;
	private static ArrayList<String> supportedDevices = null;
	public AsyncScanController mBPScanController	= null;
	public AsyncScanController mHRScanController = null;
	public AsyncScanController mWSScanController = null;

	enum DeviceCommands
	{
		NONE,
		WEIGHT_SCALE_REQUEST_BASIC_MEASUREMENT,
		WEIGHT_SCALE_REQUEST_ADVANCED_MEASUREMENT,
		WEIGHT_SCALE_REQUEST_HISTORY
	}

	enum DeviceType
	{
		HRM,
		BPM,
		WEIGHT
	}

	private ANTManager() {
		supportedDevices = new ArrayList<String>();
		supportedDevices.add("Sony Ericsson LT18a");
		supportedDevices.add("Sony Ericsson MT15i");
	}

	public static ANTManager GetInstance() {
		if (instance == null) {
			instance = new ANTManager();
		}

		return instance;
	}

	/**
	 * Calls GetInstance first so the singleton exists, then reports true only when the installed
	 * plugins version string is non-null.
	 */
	public static boolean isANTAvailable(Context context) {
		GetInstance();

		String version = AntPlusHeartRatePcc.getInstalledPluginsVersionString(context);
		Logger.str("ANT+ Plugins Version:" + version);
		return version != null;
	}

	/**
	 * For example, manufacturer "samsung" and model "SM-G900" give "Samsung SM-G900"; if the model
	 * already starts with the manufacturer, only the model is returned.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Null or empty input gives ""; only the first character is uppercased, and the rest is left
	 * unchanged.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
