/*
 * Gives a zero-filled buffer of the configured size for any data point, without reading the point.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint

internal class GoogleFitControllerImportMeasurementsClosure(private val dataSize: Int) : (suspend (DataPoint) -> ByteArray) {
    override suspend fun invoke(point: DataPoint): ByteArray = ByteArray(dataSize)
}
