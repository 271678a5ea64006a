/*
 * One buffered UV sample: the algorithm input slots that MaximUVSensor.loadRecord and copyToRecord
 * move to and from algoInput (uvRaw is slot 0, latitude and longitude slots 1 and 2, inputN slot N),
 * and the interval time and device pressure that UvSensorListener adds to each sample.
 */
package com.samsung.android.sdk.sensorextension;

class UvSample {
    int uvRaw;
    float latitude;
    float longitude;
    float input3;
    float input4;
    float input5;
    float input6;
    float input7;
    int input8;
    int input9;
    float input11;
    float input12;
    float input13;
    float intervalTime;
    float devicePressure;

    UvSample() {
    }

    UvSample(UvSample other) {
        this.uvRaw = other.uvRaw;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.input3 = other.input3;
        this.input4 = other.input4;
        this.input5 = other.input5;
        this.input6 = other.input6;
        this.input7 = other.input7;
        this.input8 = other.input8;
        this.input9 = other.input9;
        this.input11 = other.input11;
        this.input12 = other.input12;
        this.input13 = other.input13;
        this.intervalTime = other.intervalTime;
        this.devicePressure = other.devicePressure;
    }

    void reset() {
        this.uvRaw = 0;
        this.latitude = 0.0F;
        this.longitude = 0.0F;
        this.input3 = 0.0F;
        this.input4 = 0.0F;
        this.input5 = 0.0F;
        this.input6 = 0.0F;
        this.input7 = 0.0F;
        this.input8 = 0;
        this.input9 = 0;
        this.input11 = 0.0F;
        this.input12 = 0.0F;
        this.input13 = 0.0F;
        this.intervalTime = 0.0F;
        this.devicePressure = 0.0F;
    }
}
