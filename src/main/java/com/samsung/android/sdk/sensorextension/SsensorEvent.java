/*
 * Event holder built in one of two ways. From a UvResult it keeps one clamped maxUvIndex value
 * with an accuracy flag. From a platform SensorEvent it copies the fields and a clone of the
 * values array.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.SensorEvent;

public class SsensorEvent {
   public Ssensor sensor;
   public int accuracy;
   public long timestamp;
   public float[] values;
   private static final int VALUE_COUNT = 1;
   private static final int ACCURACY_NONE_MAX = 16;
   static final float UV_RESOLUTION = 1.0F;
   static final float UV_MAX_RANGE = 12.0F;

   SsensorEvent(Ssensor sensor, UvResult record) {
      this.sensor = sensor;
      this.timestamp = record.timestamp;
      this.values = new float[VALUE_COUNT];
      // A maxUvIndex of 12.4 is reported as 11. A timeout result of -1 gets accuracy 0, and any
      // value from 0 up gets accuracy 3.
      if(record.maxUvIndex > 11.0D) {
         this.values[0] = 11.0F;
      } else {
         this.values[0] = record.maxUvIndex;
      }

      if(this.values[0] < 0.0F) {
         this.accuracy = SsensorManager.SENSOR_STATUS_UNRELIABLE;
      } else {
         this.accuracy = SsensorManager.SENSOR_STATUS_ACCURACY_HIGH;
      }

   }

   SsensorEvent() {
   }

   SsensorEvent(SensorEvent source) {
      this.sensor = new Ssensor(source.sensor);
      this.accuracy = source.accuracy;
      this.timestamp = source.timestamp;
      this.values = source.values.clone();
   }
}
