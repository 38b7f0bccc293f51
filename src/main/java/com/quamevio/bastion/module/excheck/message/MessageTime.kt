/*
 * Builds two fixed UTC formatters once and picks one per call by TimeFormat.
 */
package com.quamevio.bastion.module.excheck.message

import com.quamevio.bastion.module.excheck.table.TimeFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a time for a chip, in UTC and to the minute. Pure: no clock is read
 * here, the caller supplies the instant.
 */
object MessageTime {
  private val ZULU = DateTimeFormatter.ofPattern("HHmm'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)
  /**
   * Locale.US keeps the month abbreviation in English whatever the default locale is.
   */
  private val DTG = DateTimeFormatter.ofPattern("ddHHmm'Z'MMMyy", Locale.US).withZone(ZoneOffset.UTC)

  fun format(epochMillis: Long, format: TimeFormat): String {
    val instant = Instant.ofEpochMilli(epochMillis)
    return when (format) {
      TimeFormat.ZULU -> ZULU.format(instant)
      // Uppercasing turns the mixed-case month abbreviation into capitals; ZULU output holds only
      // digits and Z.
      TimeFormat.DTG -> DTG.format(instant).uppercase(Locale.ROOT)
    }
  }
}
