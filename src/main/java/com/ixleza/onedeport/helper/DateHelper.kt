/*
 * Builds lists of yyyy-MM-dd date strings counted by day from the current date. getPastDate and
 * getFetureDate each start from a fresh Calendar and shift the day of the year, and getOtherDays
 * collects past dates.
 */
package com.ixleza.onedeport.helper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class DateHelper {
    companion object {
        /**
         * 获取从今天起过去几天的日期
         *
         * @return
         */
        fun getOtherDays(intervals: Int): ArrayList<String> {
            val pastDaysList: ArrayList<String> = ArrayList()
            val fetureDaysList: ArrayList<String> = ArrayList()
            // For intervals 3 the result is today, yesterday and the day before, newest first.
            // Zero or a negative value gives an empty list.
            for (i in 0 until intervals) {
                pastDaysList.add(getPastDate(i))
                fetureDaysList.add(getFetureDate(i))
            }
            return pastDaysList
        }

        /**
         * 获取过去第几天的日期
         *
         * @param past
         * @return
         */
        private fun getPastDate(past: Int): String {
            val calendar: Calendar = Calendar.getInstance()
            // The default Calendar is lenient, so a day of year below 1 rolls into the previous
            // year. For example, January 1 minus 1 becomes December 31.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - past)
            val today: Date = calendar.getTime()
            val format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            return format.format(today)
        }

        /**
         * 获取未来 第 past 天的日期
         *
         * @param past
         * @return
         */
        private fun getFetureDate(past: Int): String {
            val calendar: Calendar = Calendar.getInstance()
            // Leniency likewise carries days past the year's end into the next year.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + past)
            val today: Date = calendar.getTime()
            val format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            return format.format(today)
        }
    }

}
