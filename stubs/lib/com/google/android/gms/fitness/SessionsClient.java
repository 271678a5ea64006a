// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the Fit
// sessions. It keeps the sessions inserted (with the inserting app and their data sets) and answers reads
// from them.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SessionsClient
{
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    private final Context mContext;

    SessionsClient(Context context)
    {
        mContext = context;
    }

    public Task<Void> insertSession(SessionInsertRequest request)
    {
        Session session = request.getSession();
        if (session.getEndTime(MS) < session.getStartTime(MS))
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Session ends before it starts")));
        }
        FitnessStore store = FitnessStore.of(mContext);
        for (DataSet set : request.getDataSets())
        {
            store.insert(set.getDataPoints());
        }
        store.insert(new Session(session, mContext.getPackageName()));
        return Tasks.forResult(null);
    }

    /** The sessions that overlap the interval, each with the points of the requested types that its app recorded during it. */
    public Task<SessionReadResponse> readSession(SessionReadRequest request)
    {
        FitnessStore store = FitnessStore.of(mContext);
        Map<Session, List<DataSet>> found = new LinkedHashMap<>();
        for (Session session : store.sessions())
        {
            boolean sleep = session.getActivity().startsWith(FitnessActivities.SLEEP);
            if (session.getStartTime(MS) >= request.getEndTime(MS) || session.getEndTime(MS) <= request.getStartTime(MS)
                || (!request.includeSessionsFromAllApps() && !mContext.getPackageName().equals(session.getAppPackageName()))
                || (sleep ? !request.includeSleepSessions() : !request.includeActivitySessions()))
            {
                continue;
            }
            List<DataPoint> points = store.points(session.getStartTime(MS), session.getEndTime(MS) + 1);
            List<DataSet> sets = new ArrayList<>();
            for (DataType type : request.getDataTypes())
            {
                DataSet.Builder set = DataSet.builder(new DataSource.Builder().setDataType(type).build());
                for (DataPoint point : points)
                {
                    if (point.getDataType() == type && Objects.equals(point.getOriginalDataSource().getAppPackageName(), session.getAppPackageName()))
                    {
                        set.add(point);
                    }
                }
                sets.add(set.build());
            }
            found.put(session, sets);
        }
        return Tasks.forResult(new SessionReadResponse(found));
    }
}
