/*
 * Gives every data point a fresh zero-filled buffer of dataSize bytes without reading the point's
 * contents.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint

class GoogleFitControllerImportMeasurementsClosure(val dataSize: Int) : suspend (DataPoint) -> ByteArray {
    override suspend fun invoke(point: DataPoint): ByteArray {
        return ByteArray(dataSize);
    }
};
