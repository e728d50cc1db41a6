/*
 * Checks the app's start under Robolectric. Launching opens LoginActivity with its form shown. A
 * stored login makes it finish and go on to MainActivity's home tab. Each bottom tab click must
 * show exactly one fragment and select exactly one label.
 */
package com.ixleza.onedeport

import android.view.View
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.ui.LoginActivity
import com.ixleza.onedeport.ui.MainActivity
import com.ixleza.onedeport.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun startOpensTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        val login = launch(LoginActivity::class.java, launcher)
        assertTrue(login.findViewById<View>(R.id.ed_phone).isShown)
        assertTrue(login.findViewById<View>(R.id.bt_commit).isShown)
        assertFalse(login.isFinishing)
    }

    @Test
    fun storedLoginGoesOnToTheHomeTab() {
        // With IS_LOGIN already true, LoginActivity is expected to finish at once and start
        // MainActivity.
        SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, true)
        val login = launch(LoginActivity::class.java)
        assertTrue(login.isFinishing)
        val main = next(login, MainActivity::class.java)
        assertTrue(main.indexFragment.isVisible)
        assertTrue(main.findViewById<View>(R.id.tv_table).isSelected)
    }

    @Test
    fun tabsSwitchFragmentsAndHighlight() {
        val main = login()
        val tabs = listOf(R.id.ll_class to R.id.tv_class, R.id.ll_msg to R.id.tv_msg, R.id.ll_center to R.id.tv_center, R.id.ll_table to R.id.tv_table)
        tabs.forEachIndexed { i, (tab, label) ->
            click(main, tab)
            // Running the main looper lets pending fragment transactions commit before the checks
            // read isAdded and isHidden.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The fragment list starts with the home tab while the clicks start with the class
            // tab, so click i shows fragment i+1: the first click shows index 1 and the last
            // click, on ll_table, wraps to index 0.
            val shown = (i + 1) % 4
            // Exactly the chosen fragment is added and not hidden; every other one must be hidden
            // or absent.
            main.fragment.forEachIndexed { j, f -> assertEquals(j == shown, f.isAdded && !f.isHidden) }
            tabs.forEach { (_, other) -> assertEquals(other == label, main.findViewById<View>(other).isSelected) }
        }
    }
}
