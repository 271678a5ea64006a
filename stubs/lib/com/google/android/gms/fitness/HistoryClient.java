// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the Fit
// history. It keeps the data sets inserted and answers reads, aggregates (a sum per source and time bucket)
// and the daily total from them.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient
{
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    private final Context mContext;

    HistoryClient(Context context)
    {
        mContext = context;
    }

    public Task<Void> insertData(DataSet dataSet)
    {
        for (DataPoint point : dataSet.getDataPoints())
        {
            if (point.getEndTime(MS) < point.getStartTime(MS))
            {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Data point ends before it starts: " + point)));
            }
        }
        FitnessStore.of(mContext).insert(dataSet.getDataPoints());
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(DataReadRequest request)
    {
        long start = request.getStartTime(MS);
        long end = request.getEndTime(MS);
        List<DataPoint> points = FitnessStore.of(mContext).points(start, end);
        List<DataSet> sets = new ArrayList<>();
        for (DataType type : request.getDataTypes())
        {
            DataSet.Builder set = DataSet.builder(source(type));
            for (DataPoint point : points)
            {
                if (point.getDataType() == type)
                {
                    set.add(point);
                }
            }
            sets.add(set.build());
        }
        for (DataSource source : request.getDataSources())
        {
            DataSet.Builder set = DataSet.builder(source);
            for (DataPoint point : points)
            {
                if (point.getDataSource().equals(source))
                {
                    set.add(point);
                }
            }
            sets.add(set.build());
        }
        List<Bucket> buckets = new ArrayList<>();
        long size = request.getBucketDuration(MS);
        for (long from = start; !request.getAggregatedDataTypes().isEmpty() && from < end; from += size)
        {
            long to = Math.min(from + size, end);
            List<DataSet> bucketSets = new ArrayList<>();
            boolean any = false;
            for (DataType type : request.getAggregatedDataTypes())
            {
                // one point per source: the sum of its points that start in the bucket
                Map<DataSource, List<DataPoint>> bySource = new LinkedHashMap<>();
                for (DataPoint point : points)
                {
                    long time = point.getStartTime(MS);
                    if (point.getDataType() == type && from <= time && time < to)
                    {
                        List<DataPoint> list = bySource.get(point.getDataSource());
                        if (list == null)
                        {
                            list = new ArrayList<>();
                            bySource.put(point.getDataSource(), list);
                        }
                        list.add(point);
                    }
                }
                DataSet.Builder set = DataSet.builder(source(type));
                for (Map.Entry<DataSource, List<DataPoint>> entry : bySource.entrySet())
                {
                    set.add(sum(entry.getKey(), entry.getValue(), from, to));
                }
                any |= !bySource.isEmpty();
                bucketSets.add(set.build());
            }
            if (any)
            {
                buckets.add(new Bucket(to, bucketSets));
            }
        }
        return Tasks.forResult(new DataReadResponse(sets, buckets));
    }

    /** The total of today (local midnight until now) over all sources: one point, none if there is no data. */
    public Task<DataSet> readDailyTotal(DataType dataType)
    {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : FitnessStore.of(mContext).points(cal.getTimeInMillis(), now + 1))
        {
            if (point.getDataType() == dataType)
            {
                points.add(point);
            }
        }
        DataSource total = new DataSource.Builder().setAppPackageName("com.google.android.gms").setDataType(dataType)
            .setType(DataSource.TYPE_DERIVED).build();
        DataSet.Builder set = DataSet.builder(total);
        if (!points.isEmpty())
        {
            set.add(sum(total, points, cal.getTimeInMillis(), now));
        }
        return Tasks.forResult(set.build());
    }

    private static DataSource source(DataType type)
    {
        return new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_DERIVED).build();
    }

    private static DataPoint sum(DataSource source, List<DataPoint> points, long from, long to)
    {
        DataPoint.Builder builder = DataPoint.builder(source).setTimeInterval(from, to, MS);
        for (Field field : source.getDataType().getFields())
        {
            if (field.getFormat() == Field.FORMAT_INT32)
            {
                int total = 0;
                for (DataPoint point : points)
                {
                    total += point.getValue(field).asInt();
                }
                builder.setField(field, total);
            }
            else if (field.getFormat() == Field.FORMAT_FLOAT)
            {
                float total = 0;
                for (DataPoint point : points)
                {
                    total += point.getValue(field).asFloat();
                }
                builder.setField(field, total);
            }
        }
        return builder.build();
    }
}
