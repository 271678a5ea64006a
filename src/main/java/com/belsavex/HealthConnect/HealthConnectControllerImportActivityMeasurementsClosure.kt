/*
 * Imports activity totals from Health Connect in two passes and sends each record to the
 * controller's native listener as a fixed-layout byte array. First it aggregates the metrics per
 * calendar day from startCal to endAggCal and, if realtime notification is requested, reports the
 * latest day's steps, distance and active calories with code 1111. If startCal is not before
 * endCal it stops there. Otherwise it aggregates up to endCal in 5-minute buckets, ties each
 * bucket to a daily result, tops up bucket steps toward the daily total and emits each bucket with
 * code 15. Finish and error callbacks go out only while curImportIndex still equals
 * controller.importIndex.
 */
package com.belsavex.HealthConnect

import android.os.TransactionTooLargeException
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.belsavex.logger.Logger
import kotlinx.coroutines.CoroutineScope
import java.time.Duration
import java.time.LocalDateTime
import java.time.Period
import java.util.Calendar

/**
 * Implements a suspend (CoroutineScope) -> Unit, so an instance can be passed wherever such a
 * block is expected. Every input is fixed at construction.
 */
class HealthConnectControllerImportActivityMeasurementsClosure(
    private val startCal: Calendar,
    private val endAggCal: Calendar,
    private val metrics: Set<AggregateMetric<Comparable<*>>>,
    private val shouldNotifyRealtime: Boolean,
    private val controller: HealthConnectController,
    private val curImportIndex: Long,
    private val endCal: Calendar
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope){
        try {
            val healthConnectClient = HealthConnectClient.getOrCreate(HealthConnectController.context)
            // Aggregate
            val tStart = LocalDateTime.ofInstant(
                startCal.toInstant(),
                startCal.timeZone.toZoneId()
            )
            val tEnd = LocalDateTime.ofInstant(
                endAggCal.toInstant(),
                endAggCal.timeZone.toZoneId()
            )

            val timeRangeFilter = TimeRangeFilter.between(tStart, tEnd)
            // Slicing by Period groups by calendar day in local time, which is why the bounds are
            // converted to LocalDateTime in each Calendar's own zone.
            val duration = Period.ofDays(1)

            val aggReq = AggregateGroupByPeriodRequest(
                metrics = metrics,
                timeRangeFilter = timeRangeFilter,
                timeRangeSlicer = duration
            )
            val aggRes = healthConnectClient.aggregateGroupByPeriod(aggReq)

            // aggRes.last() is the latest daily slice. It fills a 12-byte payload with three
            // dwords at offsets 0, 4 and 8. A missing metric is written as 0, and distance and
            // calories are truncated to whole meters and calories.
            if(shouldNotifyRealtime && aggRes.isNotEmpty()){
                val data = ByteArray(12)
                controller.writeDword(data, 0, aggRes.last().result[StepsRecord.COUNT_TOTAL]?.toInt()
                    ?: 0)
                controller.writeDword(data, 4, aggRes.last().result[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.toInt()
                    ?: 0)
                controller.writeDword(data, 8, aggRes.last().result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inCalories?.toInt()
                    ?: 0)
                // Skips the realtime notice if a newer import has replaced this one.
                if(curImportIndex == controller.importIndex) //if not cancelled and replaced
                    HealthConnectController.onImportData(controller.mListenerPtr, null, null, null, 1111, data)
            }

            // With no span left up to endCal, the import is reported as finished successfully
            // without any 5-minute pass.
            if(startCal >= endCal)
            {
                if(curImportIndex == controller.importIndex) //if not cancelled and replaced
                    HealthConnectController.onImportFinished(controller.mListenerPtr, 15, true, null)
                return
            }

            val tStartAct = LocalDateTime.ofInstant(
                startCal.toInstant(),
                startCal.timeZone.toZoneId()
            )
            val tEndAct = LocalDateTime.ofInstant(
                endCal.toInstant(),
                endCal.timeZone.toZoneId()
            )
            val timeRangeFilterAct = TimeRangeFilter.between(tStartAct, tEndAct)

            val durationAct = Duration.ofMinutes(5)

            val aggReqAct = AggregateGroupByDurationRequest(
                metrics = metrics,
                timeRangeFilter = timeRangeFilterAct,
                timeRangeSlicer = durationAct
            )
            // The groupBy below keys each bucket by the first daily result whose end, converted
            // with the bucket's offset, falls after the bucket start. A bucket no day matches gets
            // a null key. Keys keep the order in which they are first met.
            val aggResAct = healthConnectClient.aggregateGroupByDuration(aggReqAct)

            // Group each 5-minute point under the daily result it belongs to
            val aggResActList = aggResAct.groupBy { actItem ->
                aggRes.firstOrNull {
                    (it.endTime.toInstant(actItem.zoneOffset)) > actItem.startTime
                }
            }
            // For each group in key order, this holds the daily step total minus the sum of its
            // buckets' steps. For example, a day of 1000 with buckets 300 and 500 gives 200. A
            // null-key group gives 0 minus its bucket sum.
            val stepsSumList = aggResActList.map { group ->
                val actSteps = group.key?.result?.get(StepsRecord.COUNT_TOTAL)?.toInt()
                    ?: 0
                val itemsSteps = group.value.sumOf { it.result[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0 }
                actSteps - itemsSteps
            }
            aggResActList.forEach { group ->
                if(group.key == null) {
                    group.value.forEach {
                        Logger.str("Activity point without agg result: ${it.startTime.toEpochMilli()} ${it.endTime.toEpochMilli()}")
                    }
                    return@forEach
                }
                val aggSteps = group.key!!.result[StepsRecord.COUNT_TOTAL]?.toInt()
                    ?: 0
                // Keys iterate in the same order that map produced stepsSumList, so the key's
                // index finds its own difference.
                val stepsDiff = stepsSumList[aggResActList.keys.indexOf(group.key)]
                var stepsFraction = 0
                var remSteps = 0
                group.value.forEach{ point ->
                    var steps = point.result[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0
                    // Spread the difference between the daily total and the point totals over the points
                    if(aggSteps != 0) {
                        // Target is the share of the difference owed to the steps counted so far,
                        // including earlier top-ups, minus what was already added. With difference
                        // 200, day 1000 and buckets 300 and 500: round(0.2*300)=60 gives 360. Then
                        // round(0.2*(360+500)-60)=112 gives 612.
                        val stepsFractionFrom = Math.round(
                            stepsDiff.toDouble() / aggSteps *
                                    (stepsFraction + steps) - remSteps
                        ).toInt()
                        // Only additions of at least one step apply, so a zero or negative
                        // difference never lowers a bucket's count.
                        if (stepsFractionFrom >= 1) {
                            steps += stepsFractionFrom
                            remSteps += stepsFractionFrom
                        }
                        stepsFraction += steps
                    }
                    val dist = (point.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.toInt() ?: 0)
                    val cal = (point.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inCalories?.toInt() ?: 0)
                    val floors = (point.result[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.toInt()
                        ?: 0)
                    // The 25-byte record holds the bucket end time from writeTime, then steps,
                    // meters, calories and floors as dwords at offsets 9, 13, 17 and 21.
                    val data = ByteArray(25)
                    controller.writeTime(data,
                        point.endTime,
                        point.zoneOffset
                    )
                    controller.writeDword(data, 9, steps)
                    controller.writeDword(data, 13,
                        dist)
                    controller.writeDword(data, 17,
                        cal)
                    controller.writeDword(data, 21, floors )
                    // Bucket records are sent without the import-index check that guards the
                    // finish callback.
                    HealthConnectController.onImportData(controller.mListenerPtr, null, null, null, 15, data)
                }
            }

            // Import has finished successfully.
            if(curImportIndex == controller.importIndex) //if not cancelled and replaced
                HealthConnectController.onImportFinished(controller.mListenerPtr, 15, true, null)
        }
        catch (e: Exception){
            // Errors from an import that has since been replaced are dropped without logging or
            // callbacks.
            if(curImportIndex != controller.importIndex) //if cancelled and replaced
                return
            Logger.err("HealthConnect", e)
            // It checks quota errors first, then a TransactionTooLargeException cause, then that
            // class name in the message text. Any other error finishes the import as failed with
            // its message.
            if(HealthConnectController.isQuotaException(e)) {
                HealthConnectController.onImportQuotaExceeded(controller.mListenerPtr, 15)
            }
            else if(e.cause is TransactionTooLargeException){
                HealthConnectController.onImportTooBig(controller.mListenerPtr, 15)
            }
            else if(e.localizedMessage?.contains("android.os.TransactionTooLargeException") == true){
                HealthConnectController.onImportTooBig(controller.mListenerPtr, 15)
            }
            else{
                HealthConnectController.onImportFinished(controller.mListenerPtr, 15, false, e.localizedMessage)
            }
        }
    }
}
