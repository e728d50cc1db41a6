/*
 * Holds OrderSteps, the UI helpers shared by the cart and order tests, and OrderFlowTest, which
 * follows an order from the cart through the confirm screen, payment, the order list and order
 * detail. The helpers build on one another: addToCart and addAddress prepare data through the same
 * screens a user would, checkout and placeOrder build on cart and pickTime, and orders opens the
 * list from the centre tab. Each step waits for server replies with waitFor. Screens are taken
 * from Robolectric's started-activity queue, so start() empties that queue and each step pops what
 * it opened. After server.reset(), tests check that refused requests close the wait dialog and
 * leave lists usable.
 */
package com.ixleza.onedeport

import android.app.Activity
import android.content.Intent
import android.os.*
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.ui.*
import com.ixleza.onedeport.util.PayResult
import com.ixleza.onedeport.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps through the app's screens, shared by CartTest and OrderFlowTest. */
abstract class OrderSteps : AppTest() {
    /**
     * Runs every task already due on the main looper.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
    protected fun View.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Joins the text of each id with single spaces, for example a name and a number give "砀山酥梨 1".
     */
    protected fun View.t(vararg ids: Int) = ids.joinToString(" ") { findViewById<TextView>(it).text }
    protected fun Activity.t(vararg ids: Int) = window.decorView.t(*ids)
    protected fun Activity.total() = t(R.id.tv_total_moeny)
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    protected fun Activity.sel(vararg ids: Int) = ids.map { findViewById<View>(it).isSelected }
    protected fun View.checked() = findViewById<View>(R.id.iv_check).isSelected
    /**
     * Footer views are left out of the row count.
     */
    protected fun ListView.rows() = count - footerViewsCount
    /**
     * getChildAt counts from the first visible row, so this matches adapter position i only while
     * the list is scrolled to the top. An off-screen row is built fresh from the adapter.
     */
    protected fun ListView.row(i: Int) = getChildAt(i) ?: adapter.getView(i, null, this)
    protected fun toast() = ShadowToast.getTextOfLatestToast()

    /** Logs in and drops MainActivity's permission request, so only screens opened later are queued. */
    protected fun start(): MainActivity = login().also { while (shadowOf(it).nextStartedActivity != null) Unit }

    protected fun dialog(fm: FragmentManager, tag: String): View {
        // The dialog counts as shown once the DialogFragment under the tag has a view.
        waitFor("dialog $tag") { (fm.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return (fm.findFragmentByTag(tag) as DialogFragment).view!!
    }

    /** Checks the text of the dialog fragment under tag and confirms it. */
    protected fun answer(fm: FragmentManager, tag: String, msg: String) {
        val d = dialog(fm, tag)
        assertEquals(msg, d.t(R.id.tv_content))
        d.tap(R.id.tv_sure)
        idle()
    }

    /** Puts home favourite pos (102, 103, 221, 321) into the cart through its spec dialog. */
    protected fun addToCart(main: MainActivity, pos: Int, plus: Int = 0) {
        // The home tab is shown first, so the favourites grid is on screen and loaded.
        click(main, R.id.ll_table); idle()
        val grid = main.findViewById<GridView>(R.id.gv_index_two)
        waitFor("favourites") { grid.childCount > pos }
        grid.getChildAt(pos).tap(R.id.iv_add_cart)
        val d = dialog(main.supportFragmentManager, "spec")
        // The spec dialog starts at quantity 1 and each iv_ad tap adds one, so plus = 98 gives 99.
        repeat(plus) { d.tap(R.id.iv_ad) }
        d.tap(R.id.tv_add_cart)
        answer(main.supportFragmentManager, "s", "添加到购物车成功")
    }

    /** Adds an address through the centre tab's address list and its add form. */
    protected fun addAddress(main: MainActivity, name: String, def: Boolean = true) {
        click(main, R.id.ll_center); idle()
        click(main, R.id.tv_wddz)
        val list = next(main, SetAddressActivity::class.java)
        // btn_fb_d_h_g opens the add form from the address list.
        click(list, R.id.btn_fb_d_h_g)
        val add = next(list, AddAddressActivity::class.java)
        type(add, R.id.ed_name, name)
        type(add, R.id.ed_phone, "13900001111")
        type(add, R.id.ed_address, "江汉路1号")
        // In the region picker, the first view with the text 确定 is tapped, which accepts the
        // picker's starting region; the tests later expect 湖北省武汉市江汉区.
        click(add, R.id.rl_address)
        val ok = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT)
        ok[0].performClick()
        // Tapping tv_def makes the new address the default, and def = false leaves it unset.
        if (def) click(add, R.id.tv_def)
        click(add, R.id.bt_commit)
        answer(add.supportFragmentManager, "s", "添加地址成功")
    }

    /** Shows the cart tab, coming from home, and waits for its load. */
    protected fun cart(main: MainActivity): ListView {
        // Passing through home first makes the cart tab be shown anew; tv_done loses its selected
        // state once the cart's load has finished.
        click(main, R.id.ll_table); idle()
        click(main, R.id.ll_msg); idle()
        waitFor("cart") { !main.findViewById<View>(R.id.tv_done).isSelected }
        return main.findViewById(R.id.lv_cart)
    }

    protected fun checkout(main: MainActivity): SureOrderActivity {
        cart(main)
        click(main, R.id.tv_done)
        return next(main, SureOrderActivity::class.java)
    }

    /** Picks a day and a slot in the delivery-time popup; returns the day. */
    protected fun pickTime(sure: SureOrderActivity, day: Int, slot: Int): String {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        click(sure, R.id.rl_time)
        // The popup opens only after its data arrives, so the test waits for it to show, then
        // idles so both lists have child views.
        waitFor("time popup") { app.latestPopupWindow?.isShowing == true }
        val pop = app.latestPopupWindow.contentView
        idle()
        val d = pop.findViewById<ListView>(R.id.sv_day).getChildAt(day)
        d.performClick()
        // Tapping a slot closes the popup, and the day row's text is returned so callers can build
        // the expected send time.
        pop.findViewById<ListView>(R.id.sv_hour).getChildAt(slot).performClick()
        assertFalse(app.latestPopupWindow.isShowing)
        return d.t(R.id.tv_text)
    }

    /** Orders favourite pos through the cart; returns the intent of the screen that follows. */
    protected fun placeOrder(main: MainActivity, pos: Int, plus: Int = 0, pay: Int = R.id.rl_zfb, note: String = ""): Intent {
        addToCart(main, pos, plus)
        val sure = checkout(main)
        waitFor("default address") { !sure.shown(R.id.tv_selt) }
        pickTime(sure, 0, 0)
        type(sure, R.id.ed_note, note)
        click(sure, pay)
        click(sure, R.id.tv_commit)
        // Balance payment first asks for confirmation in dialog "c".
        if (pay == R.id.rl_yue) answer(sure.supportFragmentManager, "c", "确认用余额支付订单")
        // peek waits without consuming the intent; nextStartedActivity then pops it for the
        // caller.
        waitFor("commit") { shadowOf(sure).peekNextStartedActivity() != null }
        return shadowOf(sure).nextStartedActivity
    }

    /** Opens the orders from a centre-tab entry and waits for n rows (or the empty view). */
    protected fun orders(main: MainActivity, entry: Int, n: Int): OrderActivity {
        click(main, R.id.ll_center); idle()
        click(main, entry)
        val o = next(main, OrderActivity::class.java)
        val lv = o.findViewById<ListView>(R.id.lv_ord)
        // With n = 0 the wait is for the empty view; otherwise it is for exactly n rows.
        waitFor("$n orders") { if (n == 0) o.shown(R.id.rl_empty) else lv.rows() == n }
        return o
    }
}

class OrderFlowTest : OrderSteps() {
    /**
     * Marks for Alipay, WeChat and balance in that order; for example, oneOf(1) = [false, true,
     * false] is the expected state with WeChat chosen.
     */
    private val pays = intArrayOf(R.id.iv_zfb, R.id.iv_wx, R.id.iv_yue)
    private fun oneOf(on: Int) = (0..2).map { it == on }

    @Test
    fun confirmOrderJob() {
        val main = start()
        // The first address becomes the default and the second does not, so the confirm screen
        // opens on the first.
        addAddress(main, "张三")
        addAddress(main, "李四", false)
        addToCart(main, 0)
        val sure = checkout(main)
        waitFor("default address") { !sure.shown(R.id.tv_selt) }
        // One unit at 9.90 against a balance of 500.00.
        assertEquals("张三 13900001111 湖北省武汉市江汉区江汉路1号 ￥9.90 ￥500.00", sure.t(R.id.tv_name, R.id.tv_phone, R.id.tv_address, R.id.tv_total_moeny, R.id.tv_mymoney))
        click(sure, R.id.rl_set_address)
        // The address picker is started for result code 123, with a "tag" extra of 123.
        val req = shadowOf(sure).peekNextStartedActivityForResult()
        assertEquals(listOf(123, 123), listOf(req.requestCode, req.intent.getIntExtra("tag", 0)))
        val pick = next(sure, SetAddressActivity::class.java)
        val lv = pick.findViewById<ListView>(R.id.lv_address)
        waitFor { lv.rows() == 2 }
        // Picking the second row finishes the picker, and its result is handed back with
        // receiveResult so the confirm screen shows that address.
        lv.performItemClick(lv.getChildAt(1), 1, 1)
        assertTrue(pick.isFinishing)
        shadowOf(sure).receiveResult(req.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        assertEquals("李四", sure.t(R.id.tv_name))
        // Day 1, slot 1: the send time reads as the day's text followed by 14:00-18:00.
        val time = pickTime(sure, 1, 1) + "14:00-18:00"
        assertEquals(time, sure.t(R.id.tv_send_time))
        assertEquals(oneOf(0), sure.sel(*pays))
        // Each payment row selects exactly its own mark.
        for ((row, on) in listOf(R.id.rl_wx to 1, R.id.rl_yue to 2, R.id.rl_zfb to 0)) {
            click(sure, row)
            assertEquals(oneOf(on), sure.sel(*pays))
        }
        click(sure, R.id.tv_commit)
        // Committing opens PayOrderActivity and closes the confirm screen, passing the money, the
        // time and paycode "1" for Alipay.
        val pay = next(sure, PayOrderActivity::class.java).intent
        assertTrue(sure.isFinishing && pay.getStringExtra("ordersn")!!.isNotEmpty())
        assertEquals(listOf("9.90", time, "1"), listOf("money", "time", "paycode").map { pay.getStringExtra(it) })
    }

    @Test
    fun confirmOrderNeedsTimeAddressAndEnoughBalance() {
        val main = start()
        // 99 × 25.80 = 2554.20 exceeds the 500.00 balance, so balance payment is refused with a
        // toast and Alipay stays chosen.
        addToCart(main, 1, 98)
        val sure = checkout(main)
        click(sure, R.id.rl_yue)
        assertEquals("余额不足以支付订单!!", toast())
        assertEquals(oneOf(0), sure.sel(*pays))
        // Without a delivery time, commit only shows a message dialog and starts nothing.
        click(sure, R.id.tv_commit)
        answer(sure.supportFragmentManager, "s", "请选择配送时间")
        assertNull(shadowOf(sure).peekNextStartedActivity())
        // With a time but no address, tv_selt stays visible and the server answers the commit with
        // a toast.
        pickTime(sure, 0, 2)
        assertTrue(sure.shown(R.id.tv_selt))
        click(sure, R.id.tv_commit)
        waitFor("server's answer") { toast() == "请选择收货地址" }
        assertFalse(sure.isFinishing)
        server.reset() // the login has expired
        // After the reset, the request made by opening the time popup is refused, and its wait
        // dialog still closes.
        waitCloses { click(sure, R.id.rl_time); sure.supportFragmentManager }
    }

    @Test
    fun balanceAsksThenPaysAndResultLinksGoOn() {
        val main = start()
        addAddress(main, "张三")
        // Paying from the balance goes straight to PayResultActivity.
        val paid = placeOrder(main, 0, pay = R.id.rl_yue)
        assertEquals(PayResultActivity::class.java.name, paid.component!!.className)
        val result = launch(PayResultActivity::class.java, paid)
        click(result, R.id.tv_order)
        val lv = next(result, OrderActivity::class.java).findViewById<ListView>(R.id.lv_ord)
        // The first of the two listed orders shows the paid state 待发货.
        waitFor { lv.rows() == 2 }
        assertEquals("待发货", lv.getChildAt(0).t(R.id.tv_state))
        click(result, R.id.tv_back)
        next(result, MainActivity::class.java)
    }

    @Test
    fun buyNowReloadsTheConfirmScreenFromTheReply() {
        val main = start()
        addToCart(main, 1)
        // Opening and closing checkout leaves the cart holding the second favourite, so the
        // buy-now screen can be checked to leave it out.
        checkout(main).finish()
        click(main, R.id.ll_table); idle()
        val grid = main.findViewById<GridView>(R.id.gv_index_two)
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        val detail = next(main, GoodsDetailActivity::class.java)
        waitFor { detail.isLoad }
        click(detail, R.id.tv_buy)
        val pop = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        idle()
        // Choosing the second spec and tapping plus once orders 2 units.
        pop.findViewById<GridView>(R.id.gv_guige).getChildAt(1).tap(R.id.tv_content)
        pop.tap(R.id.iv_ad)
        pop.tap(R.id.tv_buy)
        val sure = next(detail, SureOrderActivity::class.java)
        // The confirm screen shows only the bought goods, from the server's reply: 2 × 18.50 =
        // 37.00.
        waitFor("confirm reply") { sure.total() == "￥37.00" }
        val lv = sure.findViewById<ListView>(R.id.lv_order)
        assertEquals(listOf("砀山酥梨 10斤装 x 2"), (0 until lv.count).map { lv.row(it).t(R.id.tv_name, R.id.tv_spec, R.id.tv_number) })
    }

    @Test
    fun payOrderStartsTheChosenPaymentAtOnce() {
        val main = start()
        addAddress(main, "张三")
        val ali = placeOrder(main, 0)
        // The activity is built but not set up yet, so its handler can be replaced before creation
        // starts the payment.
        val c = Robolectric.buildActivity(PayOrderActivity::class.java, ali)
        var answer: Pair<Thread, String>? = null
        val h = c.get().handler
        c.get().handler = object : Handler(Looper.getMainLooper()) {
            // The wrapper records the sending thread and the string, then passes the message on
            // unchanged.
            override fun sendMessageAtTime(m: Message, at: Long): Boolean {
                answer = Thread.currentThread() to m.obj as String
                return h.sendMessageAtTime(m, at)
            }
        }
        val pay = c.setup().get()
        assertEquals("订单号:${ali.getStringExtra("ordersn")} ￥9.90 时间:${ali.getStringExtra("time")} ￥500.00", pay.t(R.id.tv_order_id, R.id.tv_moeny, R.id.tv_time, R.id.tv_mymoney))
        waitFor("PayTask's answer") { answer != null }
        // The payment answer is sent from a thread other than the main one.
        assertNotEquals(Looper.getMainLooper().thread, answer!!.first)
        assertNotEquals("9000", PayResult(answer!!.second).resultStatus)
        idle()
        // A non-success answer leaves the screen open and starts nothing.
        assertFalse(pay.isFinishing)
        assertNull(shadowOf(pay).peekNextStartedActivity())
        val wx = placeOrder(main, 1, pay = R.id.rl_wx)
        assertEquals("2", wx.getStringExtra("paycode"))
        val pay2 = launch(PayOrderActivity::class.java, wx)
        // The WeChat PayOrderActivity finishes as soon as it has made its request.
        waitFor("WeChat request") { pay2.isFinishing }
        val lv = orders(main, R.id.tv_dzf, 2).findViewById<ListView>(R.id.lv_ord)
        // The unpaid list is newest first, so the WeChat order comes before the Alipay one; each
        // row's text has two spaces after the colon.
        assertEquals(listOf(wx, ali).map { "订单号:  " + it.getStringExtra("ordersn") }, (0..1).map { lv.getChildAt(it).t(R.id.tv_order_id) })
    }

    @Test
    fun payOrderFromTheListWaitsForTheButton() {
        val main = start()
        addAddress(main, "张三")
        placeOrder(main, 0)
        // The second order holds 99 units.
        placeOrder(main, 1, 98)
        fun pay(row: Int): PayOrderActivity {
            val o = orders(main, R.id.tv_dzf, 2)
            o.findViewById<ListView>(R.id.lv_ord).getChildAt(row).tap(R.id.tv_pay)
            // Paying from the list finishes OrderActivity.
            assertTrue(o.isFinishing)
            return next(o, PayOrderActivity::class.java)
        }
        // Row 0 is the newer, larger order: 99 × 25.80 = 2554.20.
        val big = pay(0)
        assertEquals("￥2554.20", big.t(R.id.tv_moeny))
        click(big, R.id.rl_yue)
        assertEquals("余额不足以支付订单!!", toast())
        click(big, R.id.rl_wx)
        assertEquals(oneOf(1), big.sel(*pays))
        val small = pay(1)
        // Choosing balance only selects it; nothing starts until bt_commit.
        click(small, R.id.rl_yue)
        assertEquals(oneOf(2), small.sel(*pays))
        idle()
        assertFalse(small.isFinishing || shadowOf(small).peekNextStartedActivity() != null)
        click(small, R.id.bt_commit)
        next(small, PayResultActivity::class.java)
        // Paying the same order again shows the server's message and keeps the screen open.
        val again = launch(PayOrderActivity::class.java, small.intent)
        click(again, R.id.rl_yue)
        click(again, R.id.bt_commit)
        waitFor("server's msg") { toast() == "订单已支付" }
        assertFalse(again.isFinishing)
    }

    @Test
    fun wxPayResultToastsAndOpensTheResult() {
        // pay() launches the entry screen, sets isRecharge and then calls onResp directly.
        fun pay(resp: BaseResp, recharge: Boolean = false) = launch(WXPayEntryActivity::class.java).also { AppConstant.isRecharge = recharge; it.onResp(resp) }
        fun code(c: Int) = PayResp().apply { errCode = c }
        // A response that is not a payment is ignored: no toast, and the screen stays open.
        assertFalse(pay(SendAuth.Resp()).isFinishing)
        assertNull(toast())
        val paid = pay(code(0))
        assertTrue(paid.isFinishing)
        assertEquals("支付成功", toast())
        next(paid, PayResultActivity::class.java)
        // With isRecharge true, a success only toasts and finishes with no result screen; every
        // case leaves isRecharge false.
        for ((c, msg, recharge) in listOf(Triple(0, "支付成功", true), Triple(-2, "支付已取消", false), Triple(-1, "支付失败", false))) {
            val wx = pay(code(c), recharge)
            assertEquals(msg, toast())
            assertTrue(wx.isFinishing && !AppConstant.isRecharge)
            assertNull(shadowOf(wx).peekNextStartedActivity())
        }
    }

    /** Pulls the list down; the layout reports it when its spinner ends a draw pass, which Robolectric lacks. */
    private fun pull(sw: SwipeRefreshLayout) {
        // Every event shares one timestamp. After the down event, ten moves of 50 px each drag the
        // list 500 px down before the up event.
        val t = SystemClock.uptimeMillis()
        fun ev(a: Int, y: Float) = sw.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 100f, y, 0))
        ev(MotionEvent.ACTION_DOWN, 10f)
        for (i in 1..10) ev(MotionEvent.ACTION_MOVE, 10f + 50 * i)
        ev(MotionEvent.ACTION_UP, 510f)
        assertTrue(sw.isRefreshing)
        // The listener is read from the private mListener field and called directly.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(sw) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun ordersJob() {
        val main = start()
        addAddress(main, "张三")
        // Four Alipay orders, one for each of favourites 0 to 3.
        val sns = (0..3).map { placeOrder(main, it).getStringExtra("ordersn") }
        val entries = listOf(R.id.tv_all_order, R.id.tv_dzf, R.id.tv_dfh, R.id.tv_yfh, R.id.tv_ywc)
        val tabs = intArrayOf(R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_five)
        // The expected first-page row counts, in the same order as the entries.
        val counts = listOf(4, 4, 0, 0, 1)
        // Entries are opened from last to first, so the final OrderActivity is the all-orders
        // list; each opens with a matching type and tab selected.
        val o = (4 downTo 0).map { i ->
            orders(main, entries[i], counts[i]).also { o ->
                assertEquals(i, o.intent.getIntExtra("type", -1))
                assertEquals((0..4).map { it == i }, o.sel(*tabs))
                assertEquals(counts[i] == 0, o.shown(R.id.rl_empty))
            }
        }.last()
        val lv = o.findViewById<ListView>(R.id.lv_ord)
        // The first page is newest first.
        assertEquals(sns.reversed().map { "订单号:  $it" }, (0..3).map { lv.row(it).t(R.id.tv_order_id) })
        fun settled() = o.supportFragmentManager.findFragmentByTag("wait") == null
        // A drag asks for page p = 1, which adds a fifth, completed order.
        drag(lv)
        assertEquals(1, o.p)
        waitFor("next page") { lv.rows() == 5 }
        assertEquals("已完成", lv.adapter.getView(4, null, lv).t(R.id.tv_state))
        drag(lv)
        assertEquals(2, o.p)
        idle()
        // The third page is empty: rows stay at 5 and the empty view stays hidden, because rows
        // already exist.
        waitFor("the empty third page") { settled() }
        assertEquals(listOf(false, 5), listOf(o.shown(R.id.rl_empty), lv.rows()))
        lv.setSelection(0); idle()
        // Pulling reloads the first page of 4 rows and ends the spinner.
        pull(o.findViewById(R.id.sw_view))
        waitFor("reload") { lv.rows() == 4 && !o.findViewById<SwipeRefreshLayout>(R.id.sw_view).isRefreshing }
        // Each tab shows either its rows or, at 0 rows, the empty view.
        for ((tab, n) in listOf(R.id.tv_three to 0, R.id.tv_five to 1, R.id.tv_two to 4)) {
            click(o, tab)
            waitFor("tab") { o.shown(R.id.rl_empty) == (n == 0) && (n == 0 || lv.rows() == n) }
        }
        // after a tab switch, a drag from wherever the list was left loads that tab's next page
        drag(lv)
        assertEquals(1, o.p)
        idle()
        waitFor("the empty second page") { settled() && lv.rows() == 4 }
        // Switching tabs resets p to 0.
        click(o, R.id.tv_one); idle()
        waitFor("all orders") { o.p == 0 && settled() }
        drag(lv)
        assertEquals(1, o.p)
        waitFor("the next page of all orders") { lv.rows() == 5 }
        click(o, R.id.tv_two)
        waitFor("tab") { lv.rows() == 4 }
        lv.setSelection(0); idle()
        val row = lv.getChildAt(0)
        // An unpaid row shows its pay button and hides its state label.
        assertEquals(listOf(true, false), listOf(R.id.tv_pay, R.id.tv_state).map { row.findViewById<View>(it).visibility == View.VISIBLE })
        lv.performItemClick(row, 0, 0)
        val id = next(o, OrderDetailActivity::class.java).intent.getStringExtra("id")
        // The row's nested goods list opens the detail with the same id.
        val goods = row.findViewById<ListView>(R.id.ll_goods)
        goods.performItemClick(goods.getChildAt(0), 0, 0)
        assertEquals(id, next(o, OrderDetailActivity::class.java).intent.getStringExtra("id"))
        row.tap(R.id.tv_pay)
        val pay = next(o, PayOrderActivity::class.java).intent
        // The top unpaid row is the newest order, sns[3], opened with type 1.
        assertEquals(listOf(sns[3], "1"), listOf(pay.getStringExtra("ordersn"), pay.getIntExtra("type", 0).toString()))
        assertTrue(o.isFinishing)
        // once the login has expired, a refused page is asked for again and a refused reload ends
        server.reset()
        // With requests refused, a drag moves p to 1 and back to 0 once the refusal arrives, so
        // repeating it asks for the same page again.
        repeat(2) {
            drag(lv)
            assertEquals(1, o.p)
            waitFor("the refused page") { o.p == 0 && settled() }
        }
        val sw = o.findViewById<SwipeRefreshLayout>(R.id.sw_view)
        pull(sw)
        waitFor("the refused reload") { !sw.isRefreshing }
    }

    @Test
    fun orderDetailJob() {
        val main = start()
        addAddress(main, "张三")
        // The second favourite with one plus tap gives quantity 2, so 2 × 25.80 = 51.60, and the
        // note is passed along.
        val order = placeOrder(main, 1, 1, note = "放门口")
        val o = orders(main, R.id.tv_all_order, 2)
        fun open(i: Int): OrderDetailActivity {
            o.findViewById<ListView>(R.id.lv_ord).run { performItemClick(getChildAt(i), i, 0L) }
            return next(o, OrderDetailActivity::class.java).also { d -> waitFor("detail") { d.t(R.id.tv_order_id).isNotEmpty() } }
        }
        // Row 0 is this new order: Alipay, the note, unpaid and with tv_commit shown.
        var d = open(0)
        assertEquals("张三 13900001111 湖北省武汉市江汉区江汉路1号 51.60 ${order.getStringExtra("time")} 支付宝 ${order.getStringExtra("ordersn")} 放门口 待付款",
            d.t(R.id.tv_name, R.id.tv_phone, R.id.tv_address, R.id.tv_total_moeny, R.id.tv_send_time, R.id.tv_pay_type, R.id.tv_order_id, R.id.tv_beizhu, R.id.tv_commit))
        assertTrue(d.t(R.id.tv_add_time).isNotEmpty() && d.shown(R.id.tv_commit))
        val goods = d.findViewById<ListView>(R.id.lv_order)
        assertEquals(listOf("阿克苏冰糖心苹果 x 2"), (0 until goods.count).map { goods.row(it).t(R.id.tv_name, R.id.tv_number) })
        // Row 1 is an order already on the server, paid from the balance, so no commit button is
        // shown.
        d = open(1)
        assertEquals("202401010930000900 余额支付 59.80", d.t(R.id.tv_order_id, R.id.tv_pay_type, R.id.tv_total_moeny))
        assertFalse(d.shown(R.id.tv_commit))
        server.reset() // the login has expired
        // After the reset, the detail's load is refused and its wait dialog still closes.
        waitCloses {
            o.findViewById<ListView>(R.id.lv_ord).run { performItemClick(getChildAt(0), 0, 0L) }
            next(o, OrderDetailActivity::class.java).supportFragmentManager
        }
    }
}
