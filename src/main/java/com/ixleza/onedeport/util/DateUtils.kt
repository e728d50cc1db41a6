/*
 * Lazily creates one DateUtils on the first getInstance call and returns that same object on every
 * later call.
 */
package com.ixleza.onedeport.util

class DateUtils {

    companion object {
        private var instance: DateUtils? = null

        fun getInstance(): DateUtils {
            if (instance == null) {
                instance = DateUtils()
            }
            return instance!!
        }
    }
}
