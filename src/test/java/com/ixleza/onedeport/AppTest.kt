package com.ixleza.onedeport

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.FragmentManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.shopserver.ShopServer
import com.ixleza.onedeport.ui.LoginActivity
import com.ixleza.onedeport.ui.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One shop-server stand-in for the test run; ApiClient reads its URL once, on first use. */
object Shop {
    val server: ShopServer by lazy {
        ShopServer().start().also { System.setProperty("onedeport.api.url", it.url) }
    }
}

/**
 * Base of the app tests: the server is reset before each test, and the helpers drive screens as a
 * user would and wait for the server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = Shop.server

    @Before
    fun resetState() {
        server.reset()
        AppConstant.instance.user_money = null
        AppConstant.list_cart.clear()
    }

    /** Runs the main looper until check holds; xUtils replies arrive there from its worker threads. */
    fun waitFor(what: String = "the expected state", check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs action, which returns the manager of the screen it acts on, while the server is held,
     * so the wait dialog it opens is seen before any reply; then waits for the reply to close it.
     */
    fun waitCloses(action: () -> FragmentManager) {
        val fm = synchronized(server) {
            action().also {
                shadowOf(Looper.getMainLooper()).idle()
                assertNotNull("the wait dialog", it.findFragmentByTag("wait"))
            }
        }
        waitFor("the wait dialog to close") { fm.findFragmentByTag("wait") == null }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Waits until from starts an activity of type, then launches it from that intent. Intents with
     * no component, such as MainActivity's permission request, are passed over.
     */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val started = shadowOf(from)
        waitFor("${type.simpleName} to start") {
            while (started.peekNextStartedActivity()?.component == null && started.nextStartedActivity != null) Unit
            started.peekNextStartedActivity() != null
        }
        val intent = started.nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    /**
     * One finger drag from the middle of the list's last shown row, in small steps up by ten list
     * heights so that the list reaches its end, held still before it lifts so that no fling
     * follows. A frame passes first, so that the list has laid out what it was last handed.
     * Replies wait for the caller to run the looper, so every request the drag sent has been
     * counted when it returns.
     */
    fun drag(v: ViewGroup) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        val row = (0 until v.childCount).map { v.getChildAt(it) }.last { it.height > 0 }
        val (x, y, t) = Triple((row.left + row.right) / 2f, (row.top + row.bottom) / 2f, SystemClock.uptimeMillis())
        fun ev(a: Int, ms: Long, dy: Float) = MotionEvent.obtain(t, t + ms, a, x, y - dy, 0).also { v.dispatchTouchEvent(it) }.recycle()
        ev(MotionEvent.ACTION_DOWN, 0, 0f)
        for (i in 1..100) ev(MotionEvent.ACTION_MOVE, 5L * i, v.height * i / 10f)
        ev(MotionEvent.ACTION_MOVE, 900, v.height * 10f)
        ev(MotionEvent.ACTION_UP, 910, v.height * 10f)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Logs the seeded account in through LoginActivity and returns the MainActivity it opens. */
    fun login(phone: String = "13800138000", password: String = "12345678"): MainActivity {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.tvArg)
        type(login, R.id.ed_phone, phone)
        type(login, R.id.ed_pwd, password)
        click(login, R.id.bt_commit)
        return next(login, MainActivity::class.java)
    }
}
