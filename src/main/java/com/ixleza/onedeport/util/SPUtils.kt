/*
 * Wraps one private SharedPreferences file behind a single shared instance, and looks the file up
 * again on every call.
 */
package com.ixleza.onedeport.util

import android.content.Context
import android.content.SharedPreferences
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.Constant

/**
 * Reads and writes the app's preferences file Constant.SP_NAME.
 */
class SPUtils {

    /**
     * Depends on MyApplication.instance(), so every call needs the application object to exist.
     */
    private fun sp(): SharedPreferences =
        MyApplication.instance().getSharedPreferences(Constant.SP_NAME, Context.MODE_PRIVATE)

    //未保存时返回""
    fun getString(key: String): String {
        return sp().getString(key, "")!!
    }

    fun putString(key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right afterwards already sees the new value.
        sp().edit().putString(key, value).apply()
    }

    //未保存时返回false
    fun getBoolean(key: String): Boolean {
        return sp().getBoolean(key, false)
    }

    fun putBoolean(key: String, value: Boolean) {
        sp().edit().putBoolean(key, value).apply()
    }

    companion object {
        private var instance: SPUtils? = null

        fun getInstance(): SPUtils {
            if (instance == null) {
                instance = SPUtils()
            }
            return instance!!
        }
    }
}
