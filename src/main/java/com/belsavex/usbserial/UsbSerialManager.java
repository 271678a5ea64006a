/*
 * Keeps one process-wide wrapper around the USB service and finds the supported adapter.
 * isSerialAvailable requires that the app's manifest declares the USB host feature and that the
 * service exists. SerialDiscovery and SerialTransport call it to decide whether to construct
 * themselves. getCompatibleDevice walks the attached devices and returns the first whose vendor
 * and product IDs match the constants at the end of the class.
 */
package com.belsavex.usbserial;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.belsavex.logger.Logger;

public class UsbSerialManager
{
	private UsbManager mUsbManager;
	private Context mContext;
	/**
	 * Created by the first getInstance call, whose context is kept; contexts passed later are
	 * ignored.
	 */
	private static UsbSerialManager instance = null;

	private UsbSerialManager(Context context)
	{
		mContext = context;
		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	}

	public static UsbSerialManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new UsbSerialManager(context);
		}
		return instance;
	}

	public static boolean isSerialAvailable(Context context)
	{
		return usesFeature(context, PackageManager.FEATURE_USB_HOST) &&
			getInstance(context).getUsbManager() != null;
	}

	private static boolean usesFeature(Context context, String strFeatureName)
	{
		PackageInfo pkgInfo = null;
		try
		{
			// GET_CONFIGURATIONS fills reqFeatures from the manifest's uses-feature entries.
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		// reqFeatures is null when no features are declared.
		if (pkgInfo.reqFeatures != null)
		{
			for (FeatureInfo featureInfo : pkgInfo.reqFeatures)
			{
				if (featureInfo.name.equals(strFeatureName))
					return true;
			}
		}
		return false;
	}

	public boolean hasCompatibleDevice()
	{
		return getCompatibleDevice() != null;
	}

	public UsbDevice getCompatibleDevice()
	{
		if (getUsbManager() == null)
			return null;

		// When several matching devices are attached, the device map's iteration order decides
		// which is returned.
		for (UsbDevice device : getUsbManager().getDeviceList().values())
		{
			final int vendorId = device.getVendorId();
			final int productId = device.getProductId();
			Logger.str("Found Usb device vendor=" + vendorId + ", product" + productId);
			// Both the vendor and the product ID must match; every device checked is logged first.
			if (vendorId == FTDI_VENDOR && productId == FT232R)
			{
				return device;
			}
		}
		return null;
	}

	public UsbManager getUsbManager()
	{
		return mUsbManager;
	}

	// FTDI
	private static final int FTDI_VENDOR = 0x403;
	private static final int FT232R = 0x6001;
}
