/*
 * Connects native code to sensors on the device. connect() picks a source by its address string,
 * and each source reports back through static native callbacks that carry m_nListenerPtr.
 * setListener must be called before connect, because connect returns without a callback while the
 * pointer is 0. Camera RGB averages, heart rate values and Google Fit step intervals are packed
 * big-endian with ByteBuffer and handed to onRead. disconnect and write choose their branch from
 * the address that connect stored.
 */
package com.dalnozo.internal;

import android.app.Activity;
import android.content.Context;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * InternalTransport
 */
public class InternalTransport
{
    Context mContext = null;
    /**
     * This is the opaque native listener pointer, and 0 means it is not set. Every native callback
     * receives it.
     */
    long m_nListenerPtr = 0;

    /**
     * Holds the last address passed to connect, kept even when connect returned early, because
     * disconnect and write dispatch on it.
     */
    private String mAddress = null;
    private PulseCamera pulseCamera = null;
    private SamsungHRM samsungHRM = null;
    /**
     * Assigned by pair and again by every step-data write, and each assignment replaces the
     * previous instance.
     */
    private GoogleFitStepCounter m_stepCounter = null;

    //Constructor
    private InternalTransport(Context context)
    {
        mContext = context;
    }

    /**
     * Create new instance of Internal transport
     * @return InternalTransport
     */
    public static InternalTransport create(Context context) {
        return new InternalTransport(context);
    }

    /**
     * Set listener object for Internal transport
     *
     * @param ptrTransportListener{long} - pointer to the native listener
     */
    public void setListener(long ptrTransportListener)
    {
        m_nListenerPtr = ptrTransportListener;
    }


    /**
     * Connect
     *
     * @param address{String} - connection address
     */
    public void connect(final String address)
    {
        Logger.str("Internal connect");

        mAddress = address;

        if (0 == m_nListenerPtr)
        {
            //Listener have to be set first
            return;
        }

        // The address must not be null, because a String switch on null throws
        // NullPointerException. An unknown address matches no case and produces no callback.
        switch (address)
        {
            case "FF:FF:FF:FF:FF:FF":
            case "FF:FF:FF:FF:FF:FE":
                // onConnected is delivered from a Timer thread after 10 ms instead of on the
                // caller's thread. The task cancels its own timer so that the thread ends after
                // this single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onConnected(m_nListenerPtr);
                        timer.cancel();
                }
                }, 10);
                break;
            case "GoogleFit Step Counter":
                // Reports connected immediately on the caller's thread; the step data is only
                // fetched later, through write.
                onConnected(m_nListenerPtr);
                break;
            case "FF:FF:FF:FF:FF:FD":
                Logger.str("Connecting Internal Pulse Camera");
                // Connected or disconnected is reported only from onCameraInitialised, which
                // PulseCamera calls asynchronously once its camera thread has tried to open the
                // camera.
                pulseCamera = new PulseCamera(mContext, new PulseCamera.Listener()
                {
                    /**
                     * This callback is called when the pulse camera initialisation is finished
                     * @param success
                     */
                    @Override
                    public void onCameraInitialised(boolean success)
                    {
                        Logger.str("InternalTransport::OnCameraInitialised");
                        if (success)
                        {
                            onConnected(m_nListenerPtr);
                        }
                        else
                        {
                            onDisconnected(m_nListenerPtr);
                        }
                    }

                    /**
                     * This callback is called when new Red, Green and Blue values arrive
                     * @param values{double[]} - rgb channels values
                     */
                    @Override
                    public void onNewData(double[] values)
                    {
                        byte[] val = new byte[12];
                        // Each channel average is multiplied by 100000 and truncated, keeping five
                        // decimals; for example, 123.456789 becomes 12345678. The maximum average
                        // of 255 gives 25500000, which fits in an int.
                        int red = (int)(values[0] * Math.pow(10, 5));
                        int green = (int)(values[1] * Math.pow(10, 5));
                        int blue = (int)(values[2] * Math.pow(10, 5));
                        // The 12 bytes hold three big-endian ints in the order red, green, blue.
                        ByteBuffer
                                .wrap(val)
                                .putInt(red)
                                .putInt(green)
                                .putInt(blue);
                        
                        onRead(m_nListenerPtr, val, val.length);                     
                    }
                });
                break;
            case "Samsung HRM sensor":
                samsungHRM = new SamsungHRM();
                // init runs synchronously. Only Available leads to sensor registration, while
                // PermissionRequired and Unavailable both report a disconnect.
                if (samsungHRM.init(mContext) == SamsungHRM.Status.Available) {
                    samsungHRM.connect(new SamsungHRM.Listener()
                        {
                            /**
                             * This callback is called when new HR data arrives
                             * @param value{double} - current heart rate
                             */
                            @Override
                            public void onNewData(double value)
                            {
                                byte[] val = new byte[4];
                                // The heart rate is sent in hundredths and truncated; for example,
                                // 72.456 becomes 7245, stored in four big-endian bytes.
                                int heart = (int)(value * Math.pow(10, 2));
                                ByteBuffer
                                        .wrap(val)
                                        .putInt(heart);
                                onRead(m_nListenerPtr, val, val.length);
                            }
                        });
                    onConnected(m_nListenerPtr);
                } else {  // Samsung HRM unavailable
                    onDisconnected(m_nListenerPtr);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Disconnect
     */
    public void disconnect()
    {
        Logger.str("Internal transport disconnect");
        
        // The camera and Samsung branches release their source without calling onDisconnected.
        // Every other address, including one that was never connected or is null, reports
        // onDisconnected directly.
        if("FF:FF:FF:FF:FF:FD".equals(mAddress))  // camera connection
        {
            if (pulseCamera != null)
            {
                pulseCamera.disconnect();
                pulseCamera = null;
            }
        }
        else if("Samsung HRM sensor".equals(mAddress))
        {
            if (samsungHRM != null)
            {
                samsungHRM.disconnect();
                samsungHRM = null;
            }
        }
        else
        {
            onDisconnected(m_nListenerPtr);
        }
    }

    /**
     * Pair
     * @param address{String} - connection address
     * @param activity{Activity} - current activity
     */
    public void pair(String address, Activity activity)
    {
        Logger.str("Internal pair");

        // Only Google Fit needs a real subscription, and its result arrives later through the
        // listener. Every other address reports success at once. Neither path calls back when no
        // listener pointer is set.
        if ("GoogleFit Step Counter".equals(address)) {
            m_stepCounter = new GoogleFitStepCounter();
            m_stepCounter.subscribe(activity, new GoogleFitStepCounter.CompletionListener() {
                @Override
                public void onResult(boolean status) {
                    if (m_nListenerPtr != 0) {
                        onPairResult(m_nListenerPtr, status);
                    }
                }
            });
        } else if (m_nListenerPtr != 0) {
            onPairResult(m_nListenerPtr, true);
        }
    }

    /**
     * Write
     *
     * @param bytes{byte[]} - command bytes
     */
    public void write(byte[] bytes)
    {
        Logger.str("Internal write");

        // request for step counter data
        if ("GoogleFit Step Counter".equals(mAddress) && bytes.length == 8) {
            // Decodes the start time from the request's fixed layout: day, month from 1 to 12,
            // year offset from 2000, hour, minute, second, and milliseconds as a big-endian 16-bit
            // value. For example, 0x01 0xF4 in bytes 6 and 7 gives 500 ms. The device's default
            // time zone applies.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.DAY_OF_MONTH, bytes[0] & 0xFF);
            // Calendar months start at zero, which is why one is subtracted here.
            start.set(Calendar.MONTH, (bytes[1] & 0xFF) - 1);
            start.set(Calendar.YEAR, (bytes[2] & 0xFF) + 2000);
            start.set(Calendar.HOUR_OF_DAY, bytes[3] & 0xFF);
            start.set(Calendar.MINUTE, bytes[4] & 0xFF);
            start.set(Calendar.SECOND, bytes[5] & 0xFF);
            start.set(Calendar.MILLISECOND, ((bytes[6] & 0xFF) << 8) + (bytes[7] & 0xFF));

            m_stepCounter = new GoogleFitStepCounter();
            m_stepCounter.getDataSince(mContext, start.getTimeInMillis(), new GoogleFitStepCounter.DataListener() {
                @Override
                public void onData(Calendar start, Calendar end, int steps) {
                    // Each result interval is encoded in the same 8-byte layout as the request,
                    // start first and then end, followed by a big-endian step count, for 20 bytes
                    // in all.
                    byte [] startTime = new byte[8], endTime = new byte[8];
                    startTime[0] = (byte) start.get(Calendar.DAY_OF_MONTH);
                    startTime[1] = (byte) (start.get(Calendar.MONTH) + 1);
                    startTime[2] = (byte) (start.get(Calendar.YEAR) - 2000);
                    startTime[3] = (byte) start.get(Calendar.HOUR_OF_DAY);
                    startTime[4] = (byte) start.get(Calendar.MINUTE);
                    startTime[5] = (byte) start.get(Calendar.SECOND);
                    startTime[6] = (byte) ((start.get(Calendar.MILLISECOND) >> 8) & 0xFF);
                    startTime[7] = (byte) (start.get(Calendar.MILLISECOND) & 0xFF);
                    endTime[0] = (byte) end.get(Calendar.DAY_OF_MONTH);
                    endTime[1] = (byte) (end.get(Calendar.MONTH) + 1);
                    endTime[2] = (byte) (end.get(Calendar.YEAR) - 2000);
                    endTime[3] = (byte) end.get(Calendar.HOUR_OF_DAY);
                    endTime[4] = (byte) end.get(Calendar.MINUTE);
                    endTime[5] = (byte) end.get(Calendar.SECOND);
                    endTime[6] = (byte) (end.get(Calendar.MILLISECOND) >> 8);
                    endTime[7] = (byte) (end.get(Calendar.MILLISECOND) & 0xFF);
                    byte[] val = new byte[20];
                    ByteBuffer
                            .wrap(val)
                            .put(startTime)
                            .put(endTime)
                            .putInt(steps);
                    onRead(m_nListenerPtr, val, val.length);
                }
                @Override
                public void onCompleted(boolean status) {
                    // Completion is reported as a disconnect whatever the status is, and this ends
                    // the read for the native side.
                    onDisconnected(m_nListenerPtr);
                }
            });
        }
    }

    //JNI functions
    private static native void onConnected(long listenerPtr);
    private static native void onDisconnected(long listenerPtr);
    private static native void onRead(long listenerPtr, byte[] value, int length);
    private static native void onPairResult(long listenerPtr, boolean result);
}
