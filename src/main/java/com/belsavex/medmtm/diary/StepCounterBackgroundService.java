package com.belsavex.medmtm.diary;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.belsavex.logger.Logger;

import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class StepCounterBackgroundService extends JobService implements SensorEventListener {

    private static final int DISCONNECT_DELAY = 5 * 1000;
    private static final int JOB_FINISHED_NOTIFICATION_DELAY = 20 * 1000;

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private boolean mDataReceived = false;
    private JobParameters mParameters;

    static native void forceConnect();
    static native void forceDisconnect();
    static native void forceDisconnectAndSend();

    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerThread = new HandlerThread("StepCounterBackground thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(!mDataReceived) {
            Logger.str("StepCounterBackgroundService::onSensorChanged()");
            Logger.str("Sensor = " + sensorEvent.sensor +
                    "; value = " + sensorEvent.values[0] +
                    "; timestamp = " + sensorEvent.timestamp);

            ByteBuffer buffer = ByteBuffer.allocate(2 + 4 + 8);
            buffer.putChar('P').putInt((int)sensorEvent.values[0]).putLong(sensorEvent.timestamp / 1000000);
            HealthService.onSensorData(buffer.array(), buffer.array().length, true);
            mDataReceived = true;
            jobFinished(mParameters, false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(getApplication());
        }
        Logger.str("StepCounterBackgroundService::onStartJob(" + params.getJobId() + ")");
        mParameters = params;
        if(params.getJobId() == HealthService.JOB_ID_SENSOR) {
            SensorManager objSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (objSensorManager != null) {
                try {
                    objSensorManager.registerListener(this, objSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST);
                }
                catch (IllegalStateException e)
                {
                    Logger.err("InvalidStateException");
                }
            }
        }
        else if(params.getJobId() == HealthService.JOB_ID_INTERNET || params.getJobId() == HealthService.JOB_ID_GOOGLE_FIT) {
            forceConnect();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceDisconnectAndSend();
                }
            }, DISCONNECT_DELAY);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    jobFinished(params, false);
                }
            }, JOB_FINISHED_NOTIFICATION_DELAY);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.str("StepCounterBackgroundService::onStopJob()");
        SensorManager objSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if(objSensorManager!=null)
            objSensorManager.unregisterListener(this);
        if(mHandler != null) {
            forceDisconnect();
            mHandler.removeCallbacksAndMessages(null);
        }
        try {Thread.sleep(100);}catch (Exception e){e.printStackTrace();}
        return true;
    }
}
