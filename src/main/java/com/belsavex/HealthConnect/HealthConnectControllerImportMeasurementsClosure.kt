package com.belsavex.HealthConnect

import android.os.TransactionTooLargeException
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import com.belsavex.logger.Logger
import kotlinx.coroutines.CoroutineScope
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass

internal class HealthConnectControllerImportMeasurementsClosure(
    private val recordType: KClass<out Record>,
    private val filter: TimeRangeFilter,
    private val setter: suspend (Record) -> ByteArray,
    private val timeOf: (Record) -> Pair<Instant, ZoneOffset?>,
    private val controller: HealthConnectController,
    private val curImportIndex: Long,
    private val readingTypeCode: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            controller.readRecords(recordType, filter,
                HealthConnectControllerImportMeasurementsRecordClosure(setter, timeOf, controller, curImportIndex, readingTypeCode))
            if (curImportIndex == controller.importIndex) //if not cancelled and replaced
                HealthConnectController.onImportFinished(controller.mListenerPtr, readingTypeCode, true, null)
        } catch (e: Exception) {
            if (curImportIndex != controller.importIndex) //if cancelled and replaced
                return
            Logger.err("HealthConnect", e)
            if (HealthConnectController.isQuotaException(e))
                HealthConnectController.onImportQuotaExceeded(controller.mListenerPtr, readingTypeCode)
            else if (e.cause is TransactionTooLargeException || e.localizedMessage?.contains("android.os.TransactionTooLargeException") == true)
                HealthConnectController.onImportTooBig(controller.mListenerPtr, readingTypeCode)
            else
                HealthConnectController.onImportFinished(controller.mListenerPtr, readingTypeCode, false, e.localizedMessage)
        }
    }
}
