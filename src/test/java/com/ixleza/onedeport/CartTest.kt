/*
 * Drives the cart tab of MainActivity end to end through the OrderSteps helpers. Each test logs in
 * with start(), fills the cart from the home favourites with addToCart, opens the tab with cart()
 * and then taps row controls and footer buttons. After each change the test waits on the footer
 * total or the row count, because every change goes through a server request before the screen
 * updates. Expected totals are sums of quantity times unit price over the checked rows only. In
 * the last test, server.reset() makes every later request fail.
 */
package com.ixleza.onedeport

import android.os.Looper
import android.view.View
import android.widget.ListView
import com.ixleza.onedeport.ui.SureOrderActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class CartTest : OrderSteps() {
    @Test
    fun cartJob() {
        val main = start()
        addToCart(main, 0)
        addToCart(main, 1, 2)
        val lv = cart(main)
        // Two adds of different goods give two rows; the second row holds 3 because addToCart taps
        // plus twice on top of the starting quantity 1.
        waitFor { lv.childCount == 2 }
        // From the later figures, the first row is 9.90 and the second is 3 × 25.80 = 77.40, so
        // 9.90 + 77.40 = 87.30.
        assertEquals("￥87.30", main.total())
        val (a, b) = lv.getChildAt(0) to lv.getChildAt(1)
        assertEquals(listOf("砀山酥梨 1", "阿克苏冰糖心苹果 3"), listOf(a, b).map { it.t(R.id.tv_name, R.id.tv_number) })
        // Tapping a row's rl_space area toggles its check; unchecking the first row drops its 9.90
        // from the total.
        a.tap(R.id.rl_space)
        waitFor { main.total() == "￥77.40" }
        assertEquals(listOf(false, true), listOf(a, b).map { it.checked() })
        // One more unit on the checked row gives 4 × 25.80 = 103.20, and the minus button then
        // brings it back to 3 × 25.80.
        b.tap(R.id.iv_add)
        waitFor { main.total() == "￥103.20" }
        assertEquals("4", b.t(R.id.tv_number))
        b.tap(R.id.iv_rdu)
        waitFor { main.total() == "￥77.40" }
        assertEquals("3", b.t(R.id.tv_number))
        // After a third good is added and the tab is reopened, the list reloads: the new row
        // arrives checked and the first row stays unchecked, so 77.40 + 9.80 = 87.20.
        addToCart(main, 2)
        cart(main)
        waitFor("reload") { lv.rows() == 3 }
        assertEquals("￥87.20", main.total())
        // Checkout carries only the checked rows onto the confirm screen, in cart order and with
        // the same total.
        click(main, R.id.tv_done)
        val sure = next(main, SureOrderActivity::class.java)
        val goods = sure.findViewById<ListView>(R.id.lv_order)
        assertEquals(listOf("阿克苏冰糖心苹果 x 3", "洪湖莲藕 x 1"), (0 until goods.count).map { goods.row(it).t(R.id.tv_name, R.id.tv_number) })
        assertEquals("￥87.20", sure.total())
    }

    @Test
    fun cartQuantityStaysWithin1To99AndSelectAllToggles() {
        val main = start()
        // Each pair is a favourite position and its extra plus taps, so the second good starts at
        // 1 + 98 = 99, the top quantity.
        for ((pos, plus) in listOf(0 to 0, 1 to 98, 2 to 0, 3 to 0)) addToCart(main, pos, plus)
        val lv = cart(main)
        waitFor { lv.rows() == 4 }
        // Minus at 1 and plus at 99 are both stopped with no request, so no "wait" dialog appears
        // and the quantities stay 1 and 99.
        lv.getChildAt(0).tap(R.id.iv_rdu)
        lv.getChildAt(1).tap(R.id.iv_add)
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("wait"))
        // The four checked rows add up to 2593.80, of which the second row is 99 × 25.80 =
        // 2554.20.
        assertEquals("1 99 ￥2593.80", listOf(lv.getChildAt(0).t(R.id.tv_number), lv.getChildAt(1).t(R.id.tv_number), main.total()).joinToString(" "))
        // The first select-all click marks the button and the rows, keeping the full total; the
        // second clears them and the total falls to 0.00.
        for ((on, total) in listOf(true to "￥2593.80", false to "￥0.00")) {
            click(main, R.id.tv_set_all)
            waitFor { main.sel(R.id.tv_set_all)[0] == on }
            assertEquals(total, main.total())
            assertEquals(listOf(on, on), (0..1).map { lv.getChildAt(it).checked() })
        }
        // Scrolling to the fourth good moves the first visible position past 0; that row's plus
        // button must still update its own row, from 1 to 2.
        lv.setSelection(3); idle()
        val last = lv.getChildAt(lv.childCount - 1)
        assertTrue(lv.firstVisiblePosition > 0)
        last.tap(R.id.iv_add)
        waitFor("scrolled row") { last.t(R.id.tv_number) == "2" }
    }

    @Test
    fun cartDeleteAsksAndEmptyCartLeadsToClassify() {
        val main = start()
        addToCart(main, 0)
        addToCart(main, 1)
        val lv = cart(main)
        waitFor { lv.childCount == 2 }
        // Select-all on and then off leaves no row checked, so the delete button only answers with
        // a toast.
        click(main, R.id.tv_set_all)
        waitFor { main.sel(R.id.tv_set_all)[0] }
        click(main, R.id.tv_set_all)
        waitFor { main.total() == "￥0.00" }
        click(main, R.id.iv_rig)
        assertEquals("没有选中商品", toast())
        // Each pass checks the current last row and deletes it after confirming dialog "c". The
        // first pass leaves only the first good, and the second empties the cart and shows
        // rl_empty, which null marks.
        for (left in listOf("砀山酥梨", null)) {
            lv.getChildAt(lv.rows() - 1).tap(R.id.rl_space)
            waitFor { main.total() != "￥0.00" }
            click(main, R.id.iv_rig)
            answer(main.supportFragmentManager, "c", "是否确认删除")
            waitFor("delete") { if (left == null) main.shown(R.id.rl_empty) else lv.rows() == 1 }
            if (left != null) assertEquals(left, lv.getChildAt(0).t(R.id.tv_name))
        }
        // Advancing the looper lets pending layout run, so the list has no child views left.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals(0, lv.childCount)
        // On an empty cart the delete button shows a different toast, and tv_qugg switches to the
        // classify tab, selecting only its label.
        click(main, R.id.iv_rig)
        assertEquals("购物车里没有商品", toast())
        click(main, R.id.tv_qugg); idle()
        assertTrue(main.classifyFragment.isVisible && main.cartFragment.isHidden)
        assertEquals(listOf(false, true, false), main.sel(R.id.tv_table, R.id.tv_class, R.id.tv_msg))
    }

    @Test
    fun emptyCartSelectsAllAndRefusalsCloseTheWaitDialog() {
        val main = start()
        val lv = cart(main)
        // A fresh account shows the empty view, and select-all can still be turned on there.
        assertTrue(main.shown(R.id.rl_empty))
        val fm = main.supportFragmentManager
        // Each waitCloses block performs one action and returns the fragment manager in which the
        // wait dialog must go away.
        waitCloses { click(main, R.id.tv_set_all); fm }
        assertTrue(main.sel(R.id.tv_set_all)[0])
        addToCart(main, 0, 1)
        cart(main)
        waitFor { lv.rows() == 1 }
        server.reset() // the login has expired, so each request below is refused
        // After the reset, each action is refused in turn: a check, a minus, select-all, a
        // confirmed delete and a tab-switch reload. In every case the wait dialog still closes.
        waitCloses { lv.getChildAt(0).tap(R.id.rl_space); fm }
        waitCloses { lv.getChildAt(0).tap(R.id.iv_rdu); fm }
        waitCloses { click(main, R.id.tv_set_all); fm }
        waitCloses { click(main, R.id.iv_rig); answer(fm, "c", "是否确认删除"); fm }
        waitCloses { click(main, R.id.ll_table); idle(); click(main, R.id.ll_msg); fm }
        // No refused change is applied: the row keeps quantity 2 from its one plus tap, and
        // tv_done stays selected, the state that cart() waits to see cleared after a load.
        assertEquals("2", lv.getChildAt(0).t(R.id.tv_number))
        assertTrue(main.sel(R.id.tv_done)[0])
    }
}
