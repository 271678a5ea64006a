// Stand-in for play-services-fitness (no registry here serves it): the Fit data that the stand-in clients keep,
// one store per application (in place of the account's data on the Fit service): the inserted points and
// sessions, the recording subscriptions, and what a step counter subscription records from the phone's step
// counter sensor.
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

final class FitnessStore
{
    private static final Map<Context, FitnessStore> sStores = new WeakHashMap<>();

    // the stream that the recording client writes the phone's steps to
    static final DataSource ESTIMATED_STEPS = new DataSource.Builder().setAppPackageName("com.google.android.gms")
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_DERIVED).setStreamName("estimated_steps").build();

    private final List<DataPoint> mPoints = new ArrayList<>();
    private final List<Session> mSessions = new ArrayList<>();
    private final Set<DataType> mSubscriptions = new HashSet<>();
    private final Set<LocalDataType> mLocalSubscriptions = new HashSet<>();
    private final List<LocalDataPoint> mLocalPoints = new ArrayList<>();
    private StepListener mStepListener;

    static synchronized FitnessStore of(Context context)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FitnessStore store = sStores.get(app);
        if (store == null)
        {
            store = new FitnessStore();
            sStores.put(app, store);
        }
        return store;
    }

    synchronized void insert(List<DataPoint> points)
    {
        mPoints.addAll(points);
    }

    synchronized void insert(Session session)
    {
        mSessions.add(session);
    }

    /** The points that start in [start, end). */
    synchronized List<DataPoint> points(long start, long end)
    {
        List<DataPoint> found = new ArrayList<>();
        for (DataPoint point : mPoints)
        {
            long time = point.getStartTime(TimeUnit.MILLISECONDS);
            if (start <= time && time < end)
            {
                found.add(point);
            }
        }
        return found;
    }

    synchronized List<Session> sessions()
    {
        return new ArrayList<>(mSessions);
    }

    synchronized List<LocalDataPoint> localPoints(long start, long end)
    {
        List<LocalDataPoint> found = new ArrayList<>();
        for (LocalDataPoint point : mLocalPoints)
        {
            long time = point.getStartTime(TimeUnit.MILLISECONDS);
            if (start <= time && time < end)
            {
                found.add(point);
            }
        }
        return found;
    }

    synchronized void subscribe(Context context, DataType dataType, boolean on)
    {
        if (on)
        {
            mSubscriptions.add(dataType);
        }
        else
        {
            mSubscriptions.remove(dataType);
        }
        updateRecording(context);
    }

    synchronized void subscribe(Context context, LocalDataType dataType, boolean on)
    {
        if (on)
        {
            mLocalSubscriptions.add(dataType);
        }
        else
        {
            mLocalSubscriptions.remove(dataType);
        }
        updateRecording(context);
    }

    // a step count subscription listens to the phone's step counter while it lasts
    private void updateRecording(Context context)
    {
        boolean wanted = mSubscriptions.contains(DataType.TYPE_STEP_COUNT_DELTA)
            || mLocalSubscriptions.contains(LocalDataType.TYPE_STEP_COUNT_DELTA);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (wanted && mStepListener == null && sensorManager != null)
        {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (sensor != null)
            {
                mStepListener = new StepListener();
                sensorManager.registerListener(mStepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        else if (!wanted && mStepListener != null && sensorManager != null)
        {
            sensorManager.unregisterListener(mStepListener);
            mStepListener = null;
        }
    }

    private synchronized void recordSteps(long start, long end, int steps)
    {
        if (mLocalSubscriptions.contains(LocalDataType.TYPE_STEP_COUNT_DELTA))
        {
            mLocalPoints.add(new LocalDataPoint(LocalDataType.TYPE_STEP_COUNT_DELTA, start, end, steps));
        }
        if (mSubscriptions.contains(DataType.TYPE_STEP_COUNT_DELTA))
        {
            mPoints.add(DataPoint.builder(ESTIMATED_STEPS).setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_STEPS, steps).build());
        }
    }

    // the step counter counts since boot: each rise after the first reading is a point since the last reading
    private final class StepListener implements SensorEventListener
    {
        private float mLastCount = -1;
        private long mLastMillis;

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            long now = System.currentTimeMillis();
            float count = event.values[0];
            if (mLastCount >= 0 && count > mLastCount)
            {
                recordSteps(mLastMillis, now, (int) (count - mLastCount));
            }
            mLastCount = count;
            mLastMillis = now;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    }
}
