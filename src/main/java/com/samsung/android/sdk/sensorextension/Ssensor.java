/*
 * Wraps a platform Sensor, copying its descriptive properties once at construction and translating
 * the platform type code into the class's own TYPE_ constants. For the UV raw type, the
 * resolution, range, FIFO count and minimum delay are also replaced with fixed values. The getters
 * return these copies, not live values from the Sensor.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;

public final class Ssensor {
   public static final int TYPE_ULTRA_VIOLET = 1;
   public static final int TYPE_HRM_LED_IR = 2;
   public static final int TYPE_HRM_LED_RED = 3;
   public static final int TYPE_HRM_LED_GREEN = 4;
   public static final int TYPE_HRM_LED_BLUE = 5;
   public static final int TYPE_ALL = -1;
   private int type;
   private int rawType;
   private int fifoMaxEventCount;
   private float maxRange;
   private String name;
   private float power;
   private float resolution;
   private int minDelay;
   private String vendor;
   private int version;
   private Sensor sensor;
   static final int RAW_TYPE_DEVICE_PRIVATE_BASE = Sensor.TYPE_DEVICE_PRIVATE_BASE;
   static final int RAW_TYPE_ULTRA_VIOLET = 65565;
   static final int RAW_TYPE_HRM_LED_IR = 65571;
   static final int RAW_TYPE_HRM_LED_RED = 65572;
   static final int RAW_TYPE_HRM_LED_GREEN = 65573;
   static final int RAW_TYPE_HRM_LED_BLUE = 65574;
   /**
    * Indexed by public type. Entry 0 is the fallback for anything outside 1 to 5.
    */
   private static final int[] reportingModes = new int[]{-1, 1, 0, 0, 0, 0};
   static final int LEVEL_NONE = 0;
   static final int LEVEL_ONE = 1;
   static final int LEVEL_MINUS_ONE = -1;
   static final int LEVEL_FIVE = 5;

   Ssensor(Sensor sensor) {
      this.sensor = sensor;
      this.name = this.sensor.getName();
      this.vendor = this.sensor.getVendor();
      this.version = this.sensor.getVersion();
      this.maxRange = this.sensor.getMaximumRange();
      this.resolution = this.sensor.getResolution();
      this.power = this.sensor.getPower();
      this.minDelay = this.sensor.getMinDelay();
      this.fifoMaxEventCount = this.sensor.getFifoMaxEventCount();
      this.rawType = this.sensor.getType();
      // 65565 becomes TYPE_ULTRA_VIOLET with fixed resolution 1, range 12, FIFO count 0 and min
      // delay -1. 65571 to 65574 become the four LED types in order. Any other code becomes -1,
      // the same value as TYPE_ALL.
      switch(this.rawType) {
      case RAW_TYPE_ULTRA_VIOLET:
         this.type = TYPE_ULTRA_VIOLET;
         this.resolution = SsensorEvent.UV_RESOLUTION;
         this.maxRange = SsensorEvent.UV_MAX_RANGE;
         this.fifoMaxEventCount = 0;
         this.minDelay = -1;
         break;
      case RAW_TYPE_HRM_LED_IR:
         this.type = TYPE_HRM_LED_IR;
         break;
      case RAW_TYPE_HRM_LED_RED:
         this.type = TYPE_HRM_LED_RED;
         break;
      case RAW_TYPE_HRM_LED_GREEN:
         this.type = TYPE_HRM_LED_GREEN;
         break;
      case RAW_TYPE_HRM_LED_BLUE:
         this.type = TYPE_HRM_LED_BLUE;
         break;
      default:
         this.type = -1;
      }

   }

   static int getReportingMode(int type) {
      // getReportingMode(1) gives 1, getReportingMode(3) gives 0, and getReportingMode(0) or getReportingMode(9) gives reportingModes[0],
      // which is -1.
      return type <= 5 && type >= 1?reportingModes[type]:reportingModes[0];
   }

   public int getFifoMaxEventCount() {
      return this.fifoMaxEventCount;
   }

   public float getMaxRange() {
      return this.maxRange;
   }

   public int getMinDelay() {
      return this.minDelay;
   }

   public String getName() {
      return this.name;
   }

   public float getPower() {
      return this.power;
   }

   public float getResolution() {
      return this.resolution;
   }

   public int getType() {
      return this.type;
   }

   public String getVendor() {
      return this.vendor;
   }

   public int getVersion() {
      return this.version;
   }
}
