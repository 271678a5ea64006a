/*
 * Measures how far the pitch of a rotation-vector reading differs from a supplied reference. The
 * vector is copied into a reused quaternion, converted to Euler angles by RotationMath, and
 * compared on index 1 only. All buffers are allocated once in the constructor and overwritten on
 * every call.
 */
package com.samsung.android.sdk.sensorextension;

class TiltTracker {
    static final String tag = "UvSLocation";
    private float tiltDifference;
    private RotationMath rotationMath = null;
    private float[] referenceAngles = null;
    private float[] quaternion = null;
    private float[] eulerAngles = null;

    public TiltTracker() {
        this.tiltDifference = 0.0f;
        this.rotationMath = new RotationMath();
        this.referenceAngles = new float[3];
        this.quaternion = new float[4];
        this.eulerAngles = new float[3];
    }

    /**
     * gyrEuler needs at least two entries, and only gyrEuler[1] affects the result. A reading of
     * {0, 0, 0} yields w = 1 and a pitch of −90, so gyrEuler[1] = −80 returns 10.
     */
    public float updateTiltDifference(float[] rotationVector, float[] gyrEuler) {
        for (int i = 0; i < rotationVector.length && i < this.quaternion.length; i++) {
            this.quaternion[i] = rotationVector[i];
        }
        // a three-component rotation vector lacks the scalar part, so derive it
        if (rotationVector.length == 3) {
            this.quaternion[3] = (float) Math.sqrt(1.0f - (this.quaternion[0] * this.quaternion[0]) - (this.quaternion[1] * this.quaternion[1]) - (this.quaternion[2] * this.quaternion[2]));
        }
        this.referenceAngles[0] = 0.0f;
        this.referenceAngles[1] = gyrEuler[1];
        this.referenceAngles[2] = gyrEuler[0];
        this.rotationMath.quaternionToEuler(this.eulerAngles, this.quaternion);
        this.tiltDifference = Math.abs(this.eulerAngles[1] - this.referenceAngles[1]);
        return this.tiltDifference;
    }
}
