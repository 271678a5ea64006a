// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: a session (an
// exercise or a sleep) of an activity over an interval, kept with the app that inserted it.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session
{
    private final String mActivity;
    private final long mStartMillis;
    private final long mEndMillis;
    private final String mAppPackageName;

    private Session(String activity, long startMillis, long endMillis, String appPackageName)
    {
        mActivity = activity;
        mStartMillis = startMillis;
        mEndMillis = endMillis;
        mAppPackageName = appPackageName;
    }

    /** The session as inserted by an app: made by the SessionsClient stand-in. */
    public Session(Session session, String appPackageName)
    {
        this(session.mActivity, session.mStartMillis, session.mEndMillis, appPackageName);
    }

    public String getActivity()
    {
        return mActivity;
    }

    public long getStartTime(TimeUnit unit)
    {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit)
    {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public String getAppPackageName()
    {
        return mAppPackageName;
    }

    public static final class Builder
    {
        private String mActivity;
        private long mStartMillis;
        private long mEndMillis;

        public Builder setActivity(String activity)
        {
            mActivity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit)
        {
            mStartMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit)
        {
            mEndMillis = unit.toMillis(time);
            return this;
        }

        public Session build()
        {
            if (mActivity == null)
            {
                throw new IllegalStateException("Session has no activity");
            }
            return new Session(mActivity, mStartMillis, mEndMillis, null);
        }
    }
}
