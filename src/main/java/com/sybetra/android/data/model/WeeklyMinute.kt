/*
 * Holds a time value together with a list of days.
 */
package com.sybetra.android.data.model

data class WeeklyMinute(val time: Int, val days: List<Int>)
