package com.belsavex.barcode;

import android.content.Context;
import android.content.Intent;

/**
 * Support for getting input from barcode reader.
 */
public class Barcode
{
	private static Context m_context = null;
	private static long m_nListenerPtr = 0;

	/**
	 * Report a scan result to native code.
	 */
	public static void onResult(String barcode)
	{
		onResult(m_nListenerPtr, barcode);
	}

	/**
	 * Report an error to native code.
	 */
	public static void onError(int errorCode)
	{
		onError(m_nListenerPtr, errorCode);
	}

	/**
	 * Initialize the {@link Barcode} support class
	 * @param context the application context to use for this session.
	 */
	static public void init(Context context)
	{
		m_context = context != null ? context.getApplicationContext() : null;
	}

	static public void setListener(long listenerPtr)
	{
		m_nListenerPtr = listenerPtr;
	}

	/**
	 * Begin the scan activity.
	 * @return true if we successfully started the scan activity.
	 */
	static public boolean startScan(int dataTypeFilter)
	{
		if (m_context == null)
			return false;

		Intent intent = new Intent(m_context, BarcodeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(intent);
		return true;
	}

	private static native void onResult(long nListenerPtr, String barcode);
	private static native void onError(long nListenerPtr, int errorCode);
}
