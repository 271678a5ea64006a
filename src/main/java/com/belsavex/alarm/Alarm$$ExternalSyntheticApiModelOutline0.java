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

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ HealthConnectException m(Object obj) {
        return (HealthConnectException) obj;
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static /* synthetic */ Calendar.Builder m() {
        return new Calendar.Builder();
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(HealthActivity healthActivity, boolean z) {
        healthActivity.setRecentsScreenshotEnabled(z);
    }

    public static /* synthetic */ void m(HealthService healthService, int i, Notification notification, int i2) {
        healthService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ boolean m_3(Object obj) {
        return obj instanceof HealthConnectException;
    }
}
