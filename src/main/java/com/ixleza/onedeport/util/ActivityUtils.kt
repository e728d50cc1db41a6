/*
 * Keeps app-wide activity state in the companion object: a list that callers fill and empty
 * themselves, and a separately stored current activity. Setting the current activity does not add
 * it to the list. FinishAll and FinishOneActivity end activities through finish.
 */
package com.ixleza.onedeport.util

import android.app.Activity

class ActivityUtils {

    companion object {
        private var list: MutableList<Activity> = ArrayList<Activity>()
        private var currentActivity: Activity? = null

        /**
         * 添加Activity到容器中
         *
         */
        fun AddActivity(activity: Activity) {
            list.add(activity)
        }


        /**
         * 移除Activity到容器中
         *
         */
        fun RemoveActivity(activity: Activity) {
            // remove drops only the first equal entry, so an activity added twice stays in the
            // list once.
            list.remove(activity)
        }

        fun FinishAll() {
            list.forEach {
                it.finish()
            }
        }


        /**
         * 添加当前Activity
         *
         */
        fun AddRunningActivity(activity: Activity) {
            currentActivity = activity
        }

        fun getRunningActivity(): Activity? {
            return currentActivity
        }


        fun FinishOneActivity(activity: Activity) {
            list.remove(activity)
            activity.finish()
        }
    }

}
