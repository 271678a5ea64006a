/*
 * Converts a YUV420SP camera frame into the average red, green and blue value per pixel. The
 * private summing method walks every pixel, turns Y with the shared V/U pair into RGB using
 * integer arithmetic, and adds up each channel. The public method divides those sums by the pixel
 * count. Neither method keeps any state.
 */
package com.dalnozo.internal;

/**
 * Image processing
 */
public abstract class ImageProcessing
{
    /**
     * Decode YUV420SP image to accumulative sums of RGB
     *
     * @param yuv{byte[]} - array of bytes
     * @param width{int}  - width to decode
     * @param height{int} - height to decode
     */
    private static int[] decodeYUV420SPtoSum(byte[] yuv, int width, int height)
    {
        if (yuv == null)
        {
            return new int[] {0, 0, 0};
        }

        // Luma fills the first width*height bytes, and the chroma rows start right after them.
        final int frameSize = width * height;

        int r;
        int g;
        int b;

        int[] rgb_sum = { 0, 0, 0 };

        for (int j = 0, yp = 0; j < height; j++)
        {
            // Each chroma row serves two luma rows, so j >> 1 selects it; for example, rows 4 and
            // 5 both read from frameSize + 2*width.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            for (int i = 0; i < width; i++, yp++)
            {
                int y = (0xff & yuv[yp]) - 16;

                //YUV byte to RGB int
                if (y < 0)
                {
                    y = 0;
                }

                // One V/U pair, V first, covers two neighbouring pixels, so it is read on even
                // columns and reused on the odd one.
                if ((i & 1) == 0)
                {
                    v = (0xff & yuv[uvp++]) - 128;
                    u = (0xff & yuv[uvp++]) - 128;
                }

                // The coefficients are fixed point scaled by 1024; for example, y = 100 gives
                // 119200, which is about 116.4 once scaled back.
                final int y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                // Each channel is clamped to 0..262143, the 18-bit range that becomes 0..255 after
                // 10 fractional bits are dropped.
                if (r < 0)
                {
                    r = 0;
                }
                else if (r > 262143)
                {
                    r = 262143;
                }

                if (g < 0)
                {
                    g = 0;
                }
                else if (g > 262143)
                {
                    g = 262143;
                }

                if (b < 0)
                {
                    b = 0;
                }
                else if (b > 262143)
                {
                    b = 262143;
                }

                // Each shift and mask moves bits 10..17 of a channel into its byte, which divides
                // by 1024; for example, r = 262143 gives R = 255.
                int pixel = (0xff000000) | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

                int R = (pixel >> 16) & 0xff;
                int G = (pixel >> 8) & 0xff;
                int B = pixel & 0xff;

                rgb_sum[0] += R;
                rgb_sum[1] += G;
                rgb_sum[2] += B;
            }
        }

        return rgb_sum;
    }


    /**
     * Decode YUV420SP image to average RGB
     *
     * @param yuv{byte[]} - array of bytes
     * @param width{int}  - width to decode
     * @param height{int} - height to decode
     */
    public static double[] decodeYUV420SPtoAvg(byte[] yuv, int width, int height)
    {
        if (yuv == null)
        {
            return new double[] {0, 0, 0};
        }

        //calculate sums
        int[] rgb_sum = decodeYUV420SPtoSum(yuv, width, height);

        double[] rgb_avg = new double[3];
        // The division is done in double, so a zero width or height gives NaN (0.0/0) rather than
        // an exception.
        rgb_avg[0] = (double) rgb_sum[0] / (width * height);
        rgb_avg[1] = (double) rgb_sum[1] / (width * height);
        rgb_avg[2] = (double) rgb_sum[2] / (width * height);

        return rgb_avg;
    }
}
