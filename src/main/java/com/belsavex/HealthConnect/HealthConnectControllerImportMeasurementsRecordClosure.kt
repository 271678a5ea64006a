package com.belsavex.HealthConnect

import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.ZoneOffset

internal class HealthConnectControllerImportMeasurementsRecordClosure(
    private val setter: suspend (Record) -> ByteArray,
    private val timeOf: (Record) -> Pair<Instant, ZoneOffset?>,
    private val controller: HealthConnectController,
    private val curImportIndex: Long,
    private val readingTypeCode: Int,
) : suspend (Record) -> Unit {
    override suspend operator fun invoke(r: Record) {
        val payload = setter(r)
        // 9-byte time header followed by the record payload
        val data = ByteArray(9+payload.size)
        val t = timeOf(r)
        controller.writeTime(data, t.first, t.second)
        System.arraycopy(payload, 0, data, 9, payload.size)
        if (curImportIndex==controller.importIndex)
            HealthConnectController.onImportData(controller.mListenerPtr,
                r.metadata.device?.model,
                r.metadata.device?.manufacturer,
                controller.getRecordId(HealthConnectController.context, r),
                readingTypeCode,
                data)
    }
}
