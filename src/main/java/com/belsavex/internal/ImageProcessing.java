/*
 * Averages the red, green and blue of a YUV420 semi-planar camera frame. Each pixel is converted
 * to 8-bit RGB with integer arithmetic and the channels are summed; the public method then divides
 * the sums by the pixel count.
 */
package com.belsavex.internal;

public abstract class ImageProcessing {

    /**
     * Expects width*height luma bytes followed by one interleaved chroma row for every two image
     * rows, V before U, so about width*height*3/2 bytes. Each V,U pair serves a 2x2 pixel block.
     * The int sums stay in range for frames under about 8.4 million pixels.
     */
    static private int[] decodeYUV420SPtoSum(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) {
            return new int[]{0, 0, 0};
        }

        final int frameSize = width * height;
        final int[] sum = new int[]{0, 0, 0};

        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0)
                    y = 0;

                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Clamping to 262143 keeps each value to 18 bits, and the shifts below keep bits
                // 10–17 as the 8-bit channel. Example: a luma byte of 235 with neutral chroma
                // bytes of 128 gives y=219, r=g=b=261048, and 261048>>10 = 254.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                int pixel = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

                int red = (pixel >> 16) & 0xFF;
                int green = (pixel >> 8) & 0xFF;
                int blue = pixel & 0xFF;

                sum[0] += red;
                sum[1] += green;
                sum[2] += blue;
            }
        }

        return sum;
    }

    static public double[] decodeYUV420SPtoAvg(byte[] yuv420sp, int width, int height)
    {
        if (yuv420sp == null)
        {
            return new double[]{0, 0, 0};
        }

        final double[] avg = new double[3];
        final int[] sum = decodeYUV420SPtoSum(yuv420sp, width, height);

        // A zero width or height leaves the sums at 0, so each average becomes 0/0, which is NaN.
        avg[0] = (double)sum[0]/(width*height);
        avg[1] = (double)sum[1]/(width*height);
        avg[2] = (double)sum[2]/(width*height);

        return avg;
    }
}
