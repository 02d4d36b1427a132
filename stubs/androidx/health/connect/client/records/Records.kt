/*
 * Stand-in for the Health Connect client library (see HealthConnectClient.kt): the record types
 * that the app asks permissions for. Only StepsRecord is written, so only it carries values.
 */
package androidx.health.connect.client.records

import java.time.Instant
import java.time.ZoneOffset

interface Record

class StepsRecord(
    val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val count: Long
) : Record

class ActiveCaloriesBurnedRecord : Record

class DistanceRecord : Record

class ExerciseSessionRecord : Record

class HeartRateRecord : Record
