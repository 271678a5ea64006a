/*
 * Converts between Euler angles in degrees, quaternions stored as {x, y, z, w} with the scalar
 * last, and 3×3 rotation matrices indexed [row][column]. Every method writes into an output array
 * the caller supplies rather than allocating one, so callers can reuse buffers across calls. The
 * class keeps no state between calls.
 */
package com.samsung.android.sdk.sensorextension;

class RotationMath {
    static final String tag = "UvSLocation";

    public RotationMath() {
    }

    /**
     * Each angle is converted to radians and halved before its sine and cosine are taken. For e =
     * {0, 0, 90}, cy = sy ≈ 0.7071 and cr = cp = 1, so q becomes {0, 0, 0.7071, 0.7071}.
     */
    public void eulerToQuaternion(float[] q, float[] e) {
        double cy = Math.cos(Math.toRadians(e[2]) / 2.0d);
        double sy = Math.sin(Math.toRadians(e[2]) / 2.0d);
        double cp = Math.cos(Math.toRadians(e[1]) / 2.0d);
        double sp = Math.sin(Math.toRadians(e[1]) / 2.0d);
        double cr = Math.cos(Math.toRadians(e[0]) / 2.0d);
        double sr = Math.sin(Math.toRadians(e[0]) / 2.0d);
        q[3] = (float) ((cr * cp * cy) + (sr * sp * sy));
        q[0] = (float) ((sr * cp * cy) - ((cr * sp) * sy));
        q[1] = (float) ((cr * sp * cy) + (sr * cp * sy));
        q[2] = (float) ((cr * cp * sy) - (sr * sp * cy));
    }

    /**
     * e[0] uses atan rather than atan2, so it stays within ±90 degrees, while e[2] covers the full
     * ±180. The identity matrix gives {0, 0, 0}.
     */
    public void rotationMatrixToEuler(float[] e, float[][] m) {
        e[0] = (float) Math.atan(m[2][1] / m[2][2]);
        e[1] = (float) Math.asin(-m[2][0]);
        e[2] = (float) Math.atan2(m[1][0], m[0][0]);
        for (int i = 0; i < e.length; i++) {
            e[i] = (float) Math.toDegrees(e[i]);
        }
    }

    /**
     * Assumes q has unit length. q = {0, 0, 0, 1} produces the identity matrix.
     */
    public void quaternionToRotationMatrix(float[][] m, float[] q) {
        double w = q[3];
        double x = q[0];
        double y = q[1];
        double z = q[2];
        m[0][0] = (float) (((w * w) + (x * x)) - (y * y) - (z * z));
        m[0][1] = (float) (((x * y) - (w * z)) * 2.0d);
        m[0][2] = (float) (((x * z) + (w * y)) * 2.0d);
        m[1][0] = (float) (((x * y) + (w * z)) * 2.0d);
        m[1][1] = (float) ((((w * w) - (x * x)) + (y * y)) - (z * z));
        m[1][2] = (float) (((y * z) - (w * x)) * 2.0d);
        m[2][0] = (float) (((x * z) - (w * y)) * 2.0d);
        m[2][1] = (float) (((y * z) + (w * x)) * 2.0d);
        m[2][2] = (float) ((((w * w) - (x * x)) - (y * y)) + (z * z));
    }

    /**
     * Divides the four-component dot product by both norms and returns its arccosine in degrees,
     * so two equal quaternions give 0.
     */
    public float angleBetweenQuaternions(float[] q1, float[] q2) {
        float dot = (float) (((q2[0] * q1[0]) + (q2[1] * q1[1]) + (q2[2] * q1[2]) + (q2[3] * q1[3]))
                / Math.sqrt((q1[0] * q1[0]) + (q1[1] * q1[1]) + (q1[2] * q1[2]) + (q1[3] * q1[3])));
        return (float) Math.toDegrees(Math.acos((float) (dot
                / Math.sqrt((q2[0] * q2[0]) + (q2[1] * q2[1]) + (q2[2] * q2[2]) + (q2[3] * q2[3])))));
    }

    /**
     * Rebuilds the rotation matrix in row-major order in m, using 2w²+2x²−1 style diagonals. Pitch
     * comes from the negated third column: the column's horizontal length gives the tilt and zz
     * gives its sign. For q = {0, 0, 0, 1}, zz = −1, so e becomes {0, −90, 0}.
     */
    public void quaternionToEuler(float[] e, float[] q) {
        double x = q[0];
        double y = q[1];
        double z = q[2];
        double w = q[3];
        double sqw = w * w * 2.0d;
        double sqx = x * x * 2.0d;
        double sqy = y * y * 2.0d;
        double sqz = z * z * 2.0d;
        double twxy = x * y * 2.0d;
        double twzw = z * w * 2.0d;
        double twxz = x * z * 2.0d;
        double twyw = y * w * 2.0d;
        double twyz = y * z * 2.0d;
        double twxw = x * w * 2.0d;
        double[] m = {(sqx + sqw) - 1.0d, twxy - twzw, twxz + twyw, twxy + twzw, (sqy + sqw) - 1.0d, twyz - twxw, twxz - twyw, twyz + twxw, (sqz + sqw) - 1.0d};
        double zx = -m[2];
        double zy = -m[5];
        double zz = -m[8];
        // 57.29577951308232 converts radians to degrees
        double tilt = Math.acos(Math.sqrt((zx * zx) + (zy * zy))) * 57.29577951308232d;
        float pitch = zz > 0.0d ? (float) tilt : -((float) tilt);
        e[2] = (float) (Math.atan2(-m[3], m[0]) * 57.29577951308232d);
        e[1] = pitch;
        e[0] = (float) (Math.asin(m[6]) * 57.29577951308232d);
    }
}
