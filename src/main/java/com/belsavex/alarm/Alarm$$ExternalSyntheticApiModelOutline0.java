/*
 * Thin static wrappers, each making one Android platform call and returning its result unchanged.
 * They read the error code of a HealthConnectException, test for or cast to that exception type,
 * build a NotificationChannel, a KeyGenParameterSpec.Builder or a Calendar.Builder, toggle recents
 * screenshots on a HealthActivity, and start a HealthService in the foreground with a service
 * type. The methods share no state, so they can be called in any order. The overloads differ only
 * in their parameter lists, and m_2 does nothing.
 */
package com.belsavex.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.health.connect.HealthConnectException;
import android.security.keystore.KeyGenParameterSpec;

import com.belsavex.medmtm.diary.HealthActivity;
import com.belsavex.medmtm.diary.HealthService;

import java.util.Calendar;

public final /* synthetic */ class Alarm$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(HealthConnectException healthConnectException) {
        return healthConnectException.getErrorCode();
    }

    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ HealthConnectException m(Object exception) {
        return (HealthConnectException) exception;
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder m(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    public static /* synthetic */ Calendar.Builder m() {
        return new Calendar.Builder();
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(HealthActivity healthActivity, boolean enabled) {
        healthActivity.setRecentsScreenshotEnabled(enabled);
    }

    public static /* synthetic */ void m(HealthService healthService, int id, Notification notification, int foregroundServiceType) {
        healthService.startForeground(id, notification, foregroundServiceType);
    }

    public static /* synthetic */ boolean m_3(Object exception) {
        return exception instanceof HealthConnectException;
    }
}
