/*
 * Acts as a transport for built-in data sources addressed by fixed strings, turning their events
 * into native listener calls. setListener must come first, since connect does nothing while the
 * listener handle is 0. connect picks a source by address. PulseCamera and SamsungHRM stream
 * values through onRead as big-endian integer buffers, while the other known addresses only report
 * connected after a short delay. Step data is pulled by write: it decodes an 8-byte start time,
 * fetches steps since then, and returns 20-byte records before reporting a disconnect.
 */
package com.belsavex.internal;

import android.app.Activity;
import android.content.Context;

import com.belsavex.logger.Logger;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class InternalTransport {
    Context mContext = null;
    /**
     * Must equal the device id InternalDiscovery reports for the Google Fit counter.
     */
    private final String GOOGLE_FIT_STEP_COUNTER = "GoogleFit Step Counter";
    /**
     * Must equal the device id InternalDiscovery reports for the internal step counter.
     */
    private final String INTERNAL_STEP_COUNTER = "FF:FF:FF:FF:FF:FF";

    /**
     * Native listener handle passed back on every callback; 0 means none is set.
     */
    long m_nListenerPtr = 0;

    private String mAddress = null;
    private PulseCamera pulseCamera = null;
    private SamsungHRM samsungHRM = null;
    private GoogleFitStepCounter m_legacyStepCounter = null;
    private InternalStepCounter m_stepCounter = null;

    private InternalTransport(Context context) {
        mContext = context;
    }

    static public InternalTransport create(Context context) {
        return new InternalTransport(context);
    }

    public void setListener(long listenerPtr) {
        m_nListenerPtr = listenerPtr;
    }

    public void connect(String address) {
        Logger.str("Internal connect");
        mAddress = address;

        // With no listener set, connect neither creates a source nor reports anything. An unknown
        // address also gets no callback.
        if (0 != m_nListenerPtr) {
            if ("FF:FF:FF:FF:FF:FD".equals(mAddress)) {
                Logger.str("Connecting Internal Pulse Camera");
                // Connection is reported from onCameraInitialised, not here, so the native side
                // waits for the camera's answer.
                pulseCamera = new PulseCamera(mContext, new PulseCamera.Listener() {
                    @Override
                    public void onCameraInitialised(boolean initialised) {
                        Logger.str("InternalTransport::OnCameraInitialised");
                        if (initialised) {
                            onConnected(m_nListenerPtr);
                        } else {
                            onDisconnected(m_nListenerPtr);
                        }
                    }

                    @Override
                    public void onNewData(double[] data) {
                        byte[] valueBytes = new byte[3 * Integer.BYTES];
                        // The channel averages are scaled by 10^5 and truncated to ints; for
                        // example, 123.456789 becomes 12345678. ByteBuffer writes them big-endian
                        // in the order red, green, blue, 12 bytes in all.
                        int red = (int) (data[0] * Math.pow(10.0, 5.0));
                        int green = (int) (data[1] * Math.pow(10.0, 5.0));
                        int blue = (int) (data[2] * Math.pow(10.0, 5.0));
                        ByteBuffer byteBuffer = ByteBuffer.wrap(valueBytes);

                        byteBuffer.putInt(red);
                        byteBuffer.putInt(green);
                        byteBuffer.putInt(blue);

                        onRead(m_nListenerPtr, valueBytes, 3 * Integer.BYTES);
                    }
                });
            } else if ("FF:FF:FF:FF:FF:FE".equals(mAddress)) {
                // Connection is reported from a timer thread after 10 ms rather than during
                // connect; cancelling the timer inside its own task ends that thread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onConnected(m_nListenerPtr);
                        timer.cancel();
                    }
                }, 10);
            } else if ("Samsung HRM sensor".equals(mAddress)) {
                samsungHRM = new SamsungHRM();
                // If the sensor is not available, the native side is told it is disconnected at
                // once.
                SamsungHRM.Status status = samsungHRM.init(mContext);
                if (status == SamsungHRM.Status.Available) {
                    samsungHRM.connect(new SamsungHRM.Listener() {
                        @Override
                        public void onNewData(double value) {
                            byte[] valueBytes = new byte[Integer.BYTES];
                            // Keeps two decimals as an integer: 72.5 becomes 7250, sent as one
                            // 4-byte big-endian int.
                            value = (int) (value * Math.pow(10.0, 2.0));
                            ByteBuffer byteBuffer = ByteBuffer.wrap(valueBytes);
                            byteBuffer.putInt((int) value);
                            onRead(m_nListenerPtr, valueBytes, Integer.BYTES);
                        }
                    });
                    onConnected(m_nListenerPtr);
                } else {
                    onDisconnected(m_nListenerPtr);
                }
            } else if (INTERNAL_STEP_COUNTER.equals(mAddress) || GOOGLE_FIT_STEP_COUNTER.equals(mAddress)) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onConnected(m_nListenerPtr);
                        timer.cancel();
                    }
                }, 10);
            }
        }
    }

    public void disconnect() {
        Logger.str("Internal transport disconnect");

        // For PulseCamera and SamsungHRM the source is only released here, with no onDisconnected
        // call. Every other address reports disconnection directly.
        if ("FF:FF:FF:FF:FF:FD".equals(mAddress)) {
            if (pulseCamera != null) {
                pulseCamera.disconnect();
                pulseCamera = null;
            }
        }
        else if ("Samsung HRM sensor".equals(mAddress)) {
            if (samsungHRM != null) {
                samsungHRM.disconnect();
                samsungHRM = null;
            }
        }
        else {
            onDisconnected(m_nListenerPtr);
        }
    }

    public void pair(String address, Activity activity) {
        Logger.str("Internal pair");

        // Only the internal counter needs a subscription, and its result is forwarded when the
        // subscription completes. Any other address reports success at once.
        if (INTERNAL_STEP_COUNTER.equals(address)) {
            m_stepCounter = new InternalStepCounter();
            m_stepCounter.subscribe(activity, (boolean res) -> {
                if (0 != m_nListenerPtr) {
                    onPairResult(m_nListenerPtr, res);
                }
            });
        }
        else {
            if (0 != m_nListenerPtr) {
                onPairResult(m_nListenerPtr, true);
            }
        }
    }

    public void unpair(String address) {
        // A null address throws NullPointerException from this string switch, and unknown
        // addresses do nothing. The unsubscribe results are ignored.
        switch (address) {
            case INTERNAL_STEP_COUNTER: {
                m_stepCounter = new InternalStepCounter();
                m_stepCounter.unsubscribe(mContext,(boolean res) -> {});
                break;
            }

            case GOOGLE_FIT_STEP_COUNTER: {
                m_legacyStepCounter = new GoogleFitStepCounter();
                m_legacyStepCounter.unsubscribe(mContext,(boolean res) -> {});
                break;
            }

            default: {
                break;
            }
        }
    }

    public void write(byte[] value) {
        Logger.str("Internal write");

        // Ignored unless connected to a step counter and unless the request is exactly 8 bytes.
        if (!INTERNAL_STEP_COUNTER.equals(mAddress) && !GOOGLE_FIT_STEP_COUNTER.equals(mAddress))
            return;

        if (value.length != 8)
            return;

        // Request layout: day, month counted from 1, years since 2000, hour, minute, second, then
        // milliseconds as a big-endian 16-bit value; for example, bytes 0x01 0xF4 give 500 ms.
        // Every field is overwritten on a calendar in the default time zone, so nothing of the
        // current time remains.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.DAY_OF_MONTH, (value[0] & 0xFF));
        startCalendar.set(Calendar.MONTH, (value[1] & 0xFF) - 1);
        startCalendar.set(Calendar.YEAR, 2000 + (value[2] & 0xFF));
        startCalendar.set(Calendar.HOUR_OF_DAY, (value[3] & 0xFF));
        startCalendar.set(Calendar.MINUTE, (value[4] & 0xFF));
        startCalendar.set(Calendar.SECOND, (value[5] & 0xFF));
        startCalendar.set(Calendar.MILLISECOND, ((value[6] & 0xFF) << 8) + (value[7] & 0xFF));

        InternalStepCounter.DataListener listener = new InternalStepCounter.DataListener() {
            @Override
            public void onData(Calendar startTime, Calendar endTime, int stepsCount) {
                // two 8-byte timestamps followed by the step count
                byte valueBytes[] = new byte[2 * 8 + Integer.BYTES];

                // Each timestamp uses the request's layout. A record holds the start time at bytes
                // 0–7, the end time at 8–15 and the step count big-endian at 16–19; for example,
                // 1000 steps is 00 00 03 E8.
                valueBytes[0] = (byte) startTime.get(Calendar.DAY_OF_MONTH);
                valueBytes[1] = (byte) (startTime.get(Calendar.MONTH) + 1);
                valueBytes[2] = (byte) (startTime.get(Calendar.YEAR) - 2000);
                valueBytes[3] = (byte) startTime.get(Calendar.HOUR_OF_DAY);
                valueBytes[4] = (byte) startTime.get(Calendar.MINUTE);
                valueBytes[5] = (byte) startTime.get(Calendar.SECOND);
                valueBytes[6] = (byte) ((startTime.get(Calendar.MILLISECOND) >> 8) & 0xFF);
                valueBytes[7] = (byte) (startTime.get(Calendar.MILLISECOND) & 0xFF);

                valueBytes[8] = (byte) endTime.get(Calendar.DAY_OF_MONTH);
                valueBytes[9] = (byte) (endTime.get(Calendar.MONTH) + 1);
                valueBytes[10] = (byte) (endTime.get(Calendar.YEAR) - 2000);
                valueBytes[11] = (byte) endTime.get(Calendar.HOUR_OF_DAY);
                valueBytes[12] = (byte) endTime.get(Calendar.MINUTE);
                valueBytes[13] = (byte) endTime.get(Calendar.SECOND);
                valueBytes[14] = (byte) (endTime.get(Calendar.MILLISECOND) >> 8);
                valueBytes[15] = (byte) (endTime.get(Calendar.MILLISECOND) & 0xFF);

                valueBytes[16] = (byte) ((stepsCount >> 24) & 0xFF);
                valueBytes[17] = (byte) ((stepsCount >> 16) & 0xFF);
                valueBytes[18] = (byte) ((stepsCount >> 8) & 0xFF);
                valueBytes[19] = (byte) (stepsCount & 0xFF);

                onRead(m_nListenerPtr, valueBytes, 2 * 8 + Integer.BYTES);
            }

            @Override
            public void onCompleted(boolean success) {
                // The native side gets a disconnect whether or not the fetch succeeded.
                onDisconnected(m_nListenerPtr);
            }
        };

        // A fresh counter object serves each request, and the address chooses between the
        // sensor-based and the Google Fit source.
        if (INTERNAL_STEP_COUNTER.equals(mAddress)) {
            m_stepCounter = new InternalStepCounter();
            m_stepCounter.getDataSince(mContext, startCalendar.getTimeInMillis(), listener);
        } else {
            m_legacyStepCounter = new GoogleFitStepCounter();
            m_legacyStepCounter.getDataSince(mContext, startCalendar.getTimeInMillis(), listener);
        }
    }

    static private native void onRead(long listenerPtr, byte buffer[], int length);

    static private native void onDisconnected(long listenerPtr);

    static private native void onConnected(long listenerPtr);

    static private native void onPairResult(long listenerPtr, boolean success);
}
