/*
 * Schedules wake-up alarms through AlarmManager and passes each firing alarm's id to native code.
 * set reads the trigger time in seconds from a JSON string and wraps that JSON in a broadcast
 * PendingIntent aimed back at this receiver. onReceive reads the "id" field from the returned JSON
 * and hands it to the native onAlarm. Alarms share one action and component, so only the request
 * code tells them apart; set rotates codes through N_MAX_ALARMS slots, and cancelAll rebuilds and
 * cancels each slot.
 */
package com.belsavex.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belsavex.logger.Logger;
import com.belsavex.network.Network;

import org.json.JSONObject;

public class Alarm extends BroadcastReceiver
{
  /**
   * Counts calls to set; only its remainder modulo N_MAX_ALARMS is used as a slot. For example, a
   * count of 12 picks slot 2, so the eleventh alarm replaces the first.
   */
  static int m_nLastAlarmRequestCode;
  static final int N_MAX_ALARMS = 10;

  public static String m_strPackageName = "";
  public static String m_strActivityClassName = "";

  /**
   * Returns the "time" field in seconds, or 0 when the JSON does not parse or the field is absent.
   */
  static int getTime(String strJSON)
  {
    int nTimeS = 0;

    JSONObject jsonObject = null;
    try
    {
      jsonObject = new JSONObject( strJSON );
    }
    catch ( Exception ex )
    {}

    if ( jsonObject != null )
      nTimeS = Network.getInt( jsonObject, "time", 0 );

    return ( nTimeS );
  }

  /**
   * Extras do not take part in PendingIntent matching, so a given request code always resolves to
   * the same slot. FLAG_UPDATE_CURRENT overwrites the stored "options" with the newest JSON.
   */
  static PendingIntent createPendingIntent( Context context, String strJSON, int nRequestCode )
  {
    if ( context == null )
      return ( null );
    Context contextApplication = context.getApplicationContext();

    Intent intent = new Intent( contextApplication, Alarm.class );
    intent.setAction( "com.belsavex.ALARM" );
    intent.putExtra( "options", strJSON );

    PendingIntent pendingIntent = PendingIntent.getBroadcast( contextApplication, nRequestCode, intent, Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT );
    return ( pendingIntent );
  }

  static native void onAlarm( String strJSON );

  /**
   * Returns false only when the context or AlarmManager is missing; once an alarm is handed to
   * AlarmManager the result is true.
   */
  static boolean set( Context context, String strJSON )
  {
    boolean bResult = false;

    Logger.str( "Alarm.set(" + strJSON + ")" );

    if ( context == null )
      return ( bResult );
    Context contextApplication = context.getApplicationContext();

    AlarmManager alarmManager = (AlarmManager)contextApplication.getSystemService( Context.ALARM_SERVICE );
    if ( alarmManager == null )
      return ( bResult );

    int nTimeS = getTime( strJSON );
    Logger.str( "Alarm.set: time = " + nTimeS );
    Logger.str( "Alarm.set: current time = " + System.currentTimeMillis() );

    // request codes cycle through N_MAX_ALARMS slots so cancelAll can reach them
    PendingIntent pendingIntent = createPendingIntent(contextApplication, strJSON, m_nLastAlarmRequestCode % N_MAX_ALARMS);
    // The increment follows the call so that the first alarm uses slot 0.
    m_nLastAlarmRequestCode ++;

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
    {
        // From Android S, exact alarms need user permission; without it the alarm is set inexactly
        // rather than skipped.
        if (alarmManager.canScheduleExactAlarms()) {
            // The long multiply avoids int overflow, so a time of 90 s becomes 90000 ms since the
            // epoch.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nTimeS * 1000L, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nTimeS * 1000L, pendingIntent);
        }
    }
    else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      alarmManager.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, nTimeS*1000L, pendingIntent );
    else
      alarmManager.setExact( AlarmManager.RTC_WAKEUP, nTimeS*1000L, pendingIntent );

    bResult = true;

    return ( bResult );
  }

  @Override
  public void onReceive( Context context, Intent intent )
  {
    String strJSON = intent == null ? null : intent.getStringExtra( "options" );
    if ( strJSON != null && !strJSON.isEmpty() )
    {
      Logger.str( "Alarm.onReceive: json = " + strJSON );

      String strAlarmID = null;
      try
      {
        JSONObject jsonObject = new JSONObject( strJSON );

        strAlarmID = Network.getString( jsonObject, "id" );
      }
      catch ( Exception ex )
      {
        Logger.str( "Error getting alarm ID" );
        return;
      }

      JSONObject jsonObject = null;
      try
      {
        jsonObject = new JSONObject( strJSON );
      }
      catch ( Exception ex )
      {}
      if ( jsonObject == null )
        return;

      // Before Android Q the app's activity is brought forward, but only if both static names have
      // been filled in; the class name is built as package plus "." plus activity name.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !m_strPackageName.isEmpty() && !m_strActivityClassName.isEmpty() )
      {
        Intent intentLaunch = new Intent().setClassName( m_strPackageName, m_strPackageName + "." + m_strActivityClassName).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( intentLaunch );
      }

      onAlarm( strAlarmID );
    }
  }

  /**
   * Passes empty JSON because extras are ignored when matching, so each of the N_MAX_ALARMS
   * request codes still finds the alarm stored under it.
   */
  static void cancelAll( Context context )
  {
    Logger.str( "Alarm.cancelAll" );

    if ( context == null )
      return;
    Context contextApplication = context.getApplicationContext();

    AlarmManager alarmManager = (AlarmManager)contextApplication.getSystemService( Context.ALARM_SERVICE );
    if ( alarmManager == null )
      return;

    for ( int i=0; i<N_MAX_ALARMS; i++ )
    {
      PendingIntent pendingIntent = createPendingIntent(contextApplication, "", i);
      if (pendingIntent != null)
        alarmManager.cancel( pendingIntent );
    }
  }
}
