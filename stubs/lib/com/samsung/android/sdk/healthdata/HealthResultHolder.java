// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. The result of a request, handed to
// the listener as soon as it is set (the stand-in's requests finish at once). Status 1 = done.
package com.samsung.android.sdk.healthdata;

public class HealthResultHolder<T extends HealthResultHolder.BaseResult>
{
    public interface ResultListener<T>
    {
        void onResult(T result);
    }

    public static class BaseResult
    {
        private final int mStatus;

        BaseResult(int status)
        {
            mStatus = status;
        }

        public int getStatus()
        {
            return mStatus;
        }
    }

    private final T mResult;

    HealthResultHolder(T result)
    {
        mResult = result;
    }

    public void setResultListener(ResultListener<T> listener)
    {
        listener.onResult(mResult);
    }
}
