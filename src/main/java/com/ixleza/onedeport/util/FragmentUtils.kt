/*
 * Keeps a shared list of fragments and, separately, one current fragment in companion-object
 * state. The running-fragment methods only set, read or clear that current reference and never
 * look at the list.
 */
package com.ixleza.onedeport.util

import android.support.v4.app.Fragment

class FragmentUtils {
    companion object {
        private var currentFragment: Fragment? = null
        private var list = ArrayList<Fragment>()


        /**
         * 添加一个Fragment到容器中
         *
         */
        fun AddFragment(fragment: Fragment) {
            list.add(fragment)
        }

        /**
         * 移除一个Fragment
         *
         */
        fun RemoveFragment(fragment: Fragment){
            list.remove(fragment)
        }

        /**
         * 添加当前运行的Fragment
         *
         */
        fun AddRunningFragment(fragment: Fragment) {
            currentFragment = fragment
        }

        /**
         * 返回当前运行中的Fragment
         *
         */
        fun getRunningFragment(): Fragment? {
            return currentFragment
        }

        /**
         * 是否是处于运行状态的Fragment
         *
         */
        fun IsRunningFragment(fragment: Fragment): Boolean {
            // The == check uses equals, and when no fragment is current, null never matches the
            // non-null argument, so the result is false.
            return if (currentFragment == fragment) {
                true
            } else {
                false
            }
        }

        /**
         * 停止指定的Fragment
         *
         */
        fun StopRunningFragment(fragment: Fragment) {
            // Clears only when the given fragment is the current one, so stopping any other
            // fragment leaves the current one set.
            if (currentFragment == fragment) {
                currentFragment = null
            }
        }
    }
}
