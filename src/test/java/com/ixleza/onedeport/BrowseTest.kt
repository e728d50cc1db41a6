/*
 * Drives the browsing screens under Robolectric against the shared shop server: the home tab's
 * banners, grids and hot list, the classify tab's categories and paged goods, search, the spec
 * dialog and popups, and the goods page with its add-to-cart and buy-now paths. Each test starts
 * from home(), which logs in, waits for the home data and clears the intents queued so far, so
 * that opened() sees only what a tap starts. Cells are read by adapter position through cell(),
 * which waits for them to be laid out. Replies are handled on the main looper, so checks after a
 * tap go through waitFor or idle. Cart contents are checked by switching MainActivity to its cart
 * tab and reading the rendered rows.
 */
package com.ixleza.onedeport

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.ui.GoodsDetailActivity
import com.ixleza.onedeport.ui.MainActivity
import com.ixleza.onedeport.ui.SearchActivity
import com.ixleza.onedeport.ui.SureOrderActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

class BrowseTest : AppTest() {
    /**
     * Runs pending main-looper work once without waiting for server replies; used after taps that
     * only switch fragments or open dialogs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Finds views inside the home or classify fragment's view rather than the whole activity.
     */
    private fun <T : View> MainActivity.home(id: Int) = indexFragment.view!!.findViewById<T>(id)
    private fun <T : View> MainActivity.cls(id: Int) = classifyFragment.view!!.findViewById<T>(id)
    private fun cell(g: ViewGroup, i: Int): View {
        // Adapter views hold children from firstVisiblePosition on, so position i is child i -
        // first: with first visible 3, position 5 is child 2. Any other group, such as a
        // RecyclerView, is taken as starting at 0.
        val first = (g as? AdapterView<*>)?.firstVisiblePosition ?: 0
        waitFor("cell $i") { g.childCount > i - first }
        return g.getChildAt(i - first)
    }
    /**
     * Clicks go through performItemClick so the adapter view's item listener runs with the
     * position and id.
     */
    private fun tapItem(g: AdapterView<*>, i: Int) = g.performItemClick(cell(g, i), i, i.toLong())
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Reads names from the adapter, not from the children, so goods scrolled out of view are
     * included.
     */
    private fun names(g: AdapterView<*>) = (0 until g.adapter.count).map { (g.adapter.getItem(it) as Goods).name }
    /**
     * Consumes the next started intent and reduces it to the activity's simple class name and cid,
     * e.g. GoodsDetailActivity:101, or null when nothing was started; a missing cid prints as
     * null.
     */
    private fun opened(from: Activity) = shadowOf(from).nextStartedActivity?.let { it.component!!.className.substringAfterLast('.') + ":" + it.getStringExtra("cid") }
    /**
     * Content text of the latest dialog, or null if there is no dialog or it has no tv_content.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    /** Picks spec i, sets the quantity with plus/minus taps and confirms, in a spec dialog or popup. */
    private fun pick(root: View, spec: Int, plus: Int, minus: Int, confirm: Int) {
        // The spec cell is picked by its tv_content view, and plus taps run before minus taps, so
        // the quantity bounds apply in that order.
        cell(root.findViewById(R.id.gv_guige), spec).findViewById<View>(R.id.tv_content).performClick()
        repeat(plus) { root.findViewById<View>(R.id.iv_ad).performClick() }
        repeat(minus) { root.findViewById<View>(R.id.iv_re).performClick() }
        root.findViewById<View>(confirm).performClick()
    }

    /**
     * Root of the latest dialog, checked to be the spec picker by its shown spec grid.
     */
    private fun specDialog(): View = ShadowDialog.getLatestDialog().window!!.decorView.also { assertTrue(it.findViewById<View>(R.id.gv_guige).isShown) }

    /** The lines of the cart tab, as "name spec xN". */
    private fun cartLines(main: MainActivity): List<String> {
        click(main, R.id.ll_msg)
        idle()
        val lv = main.cartFragment.view!!.findViewById<ListView>(R.id.lv_cart)
        // The rows are read only once the list has children and tv_done is not selected; they are
        // read as rendered, so only visible lines count.
        waitFor("the cart") { main.cartFragment.view!!.findViewById<View>(R.id.tv_done).isSelected.not() && lv.childCount > 0 }
        return (0 until lv.childCount).map { lv.getChildAt(it).let { r -> text(r, R.id.tv_name) + " " + text(r, R.id.tv_spec) + " x" + text(r, R.id.tv_number) } }
    }

    /** A finger drags the page down from the category tiles, below the banner pager. */
    private fun pull(v: View) {
        val t = SystemClock.uptimeMillis()
        // All four events share one timestamp and move from y 160 to 380 at x 100, a 220-pixel
        // pull down.
        listOf(MotionEvent.ACTION_DOWN to 160f, MotionEvent.ACTION_MOVE to 260f, MotionEvent.ACTION_MOVE to 380f, MotionEvent.ACTION_UP to 380f).forEach { (a, y) ->
            MotionEvent.obtain(t, t, a, 100f, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
        }
    }

    /** Logs in and waits for the home tab's data. */
    private fun home(): MainActivity = login().also { m ->
        waitFor("the index") { m.indexFragment.list_fav.size > 0 }
        // Drops intents started during login and loading, such as the permission request, so later
        // opened() calls return only what a tap starts.
        shadowOf(m).clearNextStartedActivities()
    }

    /**
     * Waits for the goods page to report its data loaded before any of its views are read.
     */
    private fun detail(from: Activity): GoodsDetailActivity = next(from, GoodsDetailActivity::class.java).also { d -> waitFor("goods info") { d.isLoad } }

    @Test
    fun homeTabFillsAndOpensGoodsSearchCartAndCategory() {
        val main = home()
        val gvFav = main.home<AdapterView<*>>(R.id.gv_index_two)
        // Each banner pager gets one page per banner item: three in the top one and two in the
        // lower one.
        assertEquals(3, main.home<ViewPager>(R.id.vp_index).adapter!!.count)
        assertEquals(2, main.home<ViewPager>(R.id.vp_index_two).adapter!!.count)
        val cats = main.home<AdapterView<*>>(R.id.gv_index)
        // every row of both grids shows, the last one short of a full row too
        assertEquals(listOf("新鲜水果", "时令蔬菜", "肉禽蛋品", "粮油调味", "酒水饮料"), (0 until 5).map { text(cell(cats, it), R.id.tv_content) })
        val hot = main.home<RecyclerView>(R.id.rv_index)
        assertEquals(4, hot.adapter!!.itemCount)
        assertEquals("烟台红富士苹果 ￥12.80", cell(hot, 0).let { text(it, R.id.tv_content) + " " + text(it, R.id.tv_price) })
        assertEquals(listOf("砀山酥梨", "阿克苏冰糖心苹果", "洪湖莲藕", "散养土鸡蛋", "海南香蕉"), (0 until 5).map { text(cell(gvFav, it), R.id.tv_content) })
        assertEquals("￥12.00", text(cell(gvFav, 0), R.id.tv_cost_price))

        // Each tap is checked with opened(), which consumes the intent, so every assertion sees
        // only that tap's start.
        cell(main.home(R.id.vp_index), 0).performClick()
        assertEquals("GoodsDetailActivity:101", opened(main))
        cell(main.home(R.id.vp_index_two), 0).performClick()
        assertEquals("GoodsDetailActivity:121", opened(main))
        cell(hot, 1).performClick()
        assertEquals("GoodsDetailActivity:121", opened(main))
        tapItem(gvFav, 2)
        assertEquals("GoodsDetailActivity:221", opened(main))
        click(main, R.id.rl_search)
        // Search is started without a cid extra, so opened() prints null.
        assertEquals("SearchActivity:null", opened(main))

        // iv_right switches to the cart tab, and ll_table then returns to home.
        click(main, R.id.iv_right)
        idle()
        assertTrue(main.cartFragment.isVisible && !main.indexFragment.isVisible)
        click(main, R.id.ll_table)
        idle()
        // A home category tile switches to the classify tab and loads that category; position 1 is
        // the second category, whose row in the classify list becomes selected.
        tapItem(cats, 1)
        waitFor("category 2") { main.classifyFragment.gv_list.firstOrNull()?.name == "有机上海青" }
        assertTrue(main.classifyFragment.isVisible && main.findViewById<View>(R.id.tv_class).isSelected)
        assertEquals(listOf("叶菜", "根茎菜"), main.classifyFragment.rv_list.map { it.name })
        assertTrue(cell(main.cls(R.id.lv_classify), 1).findViewById<View>(R.id.tv_text).isSelected)
    }

    @Test
    fun homeTabRefreshesWithoutDoublingAndFadesItsTitleBar() {
        val main = home()
        val sw = main.home<SmartRefreshLayout>(R.id.sw_view)
        main.home<View>(R.id.sc_index).scrollTo(0, 0) // the host may have moved focus and scrolled; the user pulls from the top
        pull(sw)
        // The pull starts a refresh at once; after it finishes, every list keeps its earlier size,
        // so the reloaded data replaced the old rather than being added to it.
        assertTrue(sw.isRefreshing)
        waitFor("the refresh") { !sw.isRefreshing }
        assertEquals(3, main.home<ViewPager>(R.id.vp_index).adapter!!.count)
        assertEquals(2, main.home<ViewPager>(R.id.vp_index_two).adapter!!.count)
        assertEquals(5, main.home<AdapterView<*>>(R.id.gv_index).adapter.count)
        assertEquals(4, main.home<RecyclerView>(R.id.rv_index).adapter!!.itemCount)
        assertEquals(5, main.home<AdapterView<*>>(R.id.gv_index_two).adapter.count)
        // a banner page without a goods id opens nothing
        val banner = main.home<ViewPager>(R.id.vp_index)
        // Jumps to page 1 without animation; the page whose left edge equals the pager's scrollX
        // is the one on screen, and tapping it starts nothing.
        banner.setCurrentItem(1, false)
        idle()
        (0 until banner.childCount).map { banner.getChildAt(it) }.first { it.left == banner.scrollX }.performClick()
        assertNull(opened(main))

        // The title bar's background starts fully transparent.
        val bar = main.home<View>(R.id.llView).background
        val sc = main.home<View>(R.id.sc_index)
        assertEquals(0, bar.alpha)
        // Expected alpha grows with the scroll offset as y * 255 / 200, capped at 255: 100 gives
        // 127.5, read as 127, 50 gives 63.75, read as 63, and 200 or more gives 255.
        listOf(100 to 127, 200 to 255, 50 to 63, 600 to 255).forEach { (y, a) ->
            sc.scrollTo(0, y)
            // No draw pass runs to dispatch the scroll, so the tree observer's scroll listeners
            // are called through reflection.
            ReflectionHelpers.callInstanceMethod<Unit>(sc.viewTreeObserver, "dispatchOnScrollChanged")
            assertEquals(a.toFloat(), bar.alpha.toFloat(), 1f) // ColorDrawable rounds the alpha down
        }
    }

    @Test
    fun classifyTabPagesAndSwitchesCategories() {
        val main = home()
        click(main, R.id.ll_class)
        idle()
        val c = main.classifyFragment
        val gv = main.cls<AdapterView<*>>(R.id.gv_classify)
        // The tab loads on first show, and the first category's first page holds four goods.
        waitFor("the goods") { gv.adapter?.count == 4 }
        val lv = main.cls<AdapterView<*>>(R.id.lv_classify)
        assertEquals(listOf("新鲜水果", "时令蔬菜", "肉禽蛋品"), (0 until 3).map { text(cell(lv, it), R.id.tv_text) })
        assertTrue(cell(lv, 0).findViewById<View>(R.id.tv_text).isSelected)
        val rv = main.cls<RecyclerView>(R.id.rv_classify)
        assertEquals(listOf("苹果梨", "柑橘橙柚", "热带水果"), (0 until 3).map { text(cell(rv, it), R.id.tv_text) })
        assertEquals(listOf("烟台红富士苹果", "砀山酥梨", "阿克苏冰糖心苹果", "库尔勒香梨"), names(gv))
        // one drag to the end asks for one page, whose request carries the counter
        val toasts = ShadowToast.shownToastCount()
        drag(gv)
        // The drag raises the page counter p before the reply arrives; the second page adds two
        // goods, taking the count from 4 to 6.
        assertEquals(1, c.p)
        waitFor("page 2") { gv.adapter.count == 6 }
        assertEquals("丰水梨", names(gv)[5])
        drag(gv)
        // The next request goes out as p 2 and brings no goods, so the count stays 6, the counter
        // drops back to 1 and exactly one toast is shown.
        assertEquals(2, c.p)
        waitFor("the last-page toast") { ShadowToast.getTextOfLatestToast() == "没有更多数据了" }
        assertEquals(listOf(6, 1, toasts + 1), listOf(gv.adapter.count, c.p, ShadowToast.shownToastCount()))
        // Positions 4 and 5 come from the second page, and they open and add to the cart like
        // first-page goods.
        tapItem(gv, 4)
        assertEquals("GoodsDetailActivity:105", opened(main))
        cell(gv, 5).findViewById<View>(R.id.iv_add_cart).performClick()
        idle()
        assertEquals("丰水梨", text(specDialog(), R.id.tv_content))

        // A subcategory replaces the goods; a new category replaces both the goods and the
        // subcategory list and moves the selection.
        cell(rv, 1).performClick()
        waitFor("subcategory 12") { names(gv) == listOf("赣南脐橙") }
        cell(lv, 1).findViewById<View>(R.id.tv_text).performClick()
        waitFor("category 2") { names(gv) == listOf("有机上海青") }
        assertEquals(listOf("叶菜", "根茎菜"), (0 until rv.adapter!!.itemCount).map { text(cell(rv, it), R.id.tv_text) })
        assertTrue(!cell(lv, 0).findViewById<View>(R.id.tv_text).isSelected && cell(lv, 1).findViewById<View>(R.id.tv_text).isSelected)
        cell(rv, 1).performClick()
        waitFor("subcategory 22") { names(gv) == listOf("洪湖莲藕") }
        // a home tile picks the category on the classify tab that is already loaded
        click(main, R.id.ll_table)
        idle()
        // Tile 2 is the third category; the classify tab already has data, so the tile only
        // switches the category.
        tapItem(main.home(R.id.gv_index), 2)
        waitFor("category 3") { names(gv) == listOf("土猪五花肉") }
        assertTrue(c.isVisible && cell(lv, 2).findViewById<View>(R.id.tv_text).isSelected && !cell(lv, 1).findViewById<View>(R.id.tv_text).isSelected)
        assertEquals(listOf("猪肉", "禽蛋"), (0 until 2).map { text(cell(rv, it), R.id.tv_text) })
    }

    @Test
    fun classifyTabTakesEmptyAndLongCategoriesAndANewView() {
        val main = home()
        // a tile picks a category whose first subcategory has no goods, before the tab has loaded
        tapItem(main.home(R.id.gv_index), 3)
        val c = main.classifyFragment
        // The category picked from tile 3 has 22 subcategories, and its empty first subcategory
        // brings the end-of-data toast.
        waitFor("the empty category") { c.rv_list.size == 22 && ShadowToast.getTextOfLatestToast() == "没有更多数据了" }
        val rv = main.cls<RecyclerView>(R.id.rv_classify)
        // Scrolls to the last subcategory and lets a frame pass so that its view holder exists.
        rv.scrollToPosition(21)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        val last = rv.findViewHolderForAdapterPosition(21)!!.itemView.findViewById<TextView>(R.id.tv_text)
        assertEquals("蚝油", last.text)
        last.performClick()
        assertTrue(last.isSelected)
        // a category with no subcategories shows no goods
        val toasts = ShadowToast.shownToastCount()
        // Row 4 is the fifth category; choosing it gives one toast and leaves both lists empty.
        cell(main.cls(R.id.lv_classify), 4).findViewById<View>(R.id.tv_text).performClick()
        waitFor("the goods of 酒水饮料") { ShadowToast.shownToastCount() == toasts + 1 }
        assertTrue(c.rv_list.isEmpty() && c.gv_list.isEmpty())
        // a new view of the tab gets its lists once more, not twice
        main.supportFragmentManager.beginTransaction().detach(c).commitNow()
        main.supportFragmentManager.beginTransaction().attach(c).commitNow()
        waitFor("the new view's lists") { main.cls<AdapterView<*>>(R.id.lv_classify).adapter?.count == 5 && main.cls<RecyclerView>(R.id.rv_classify).adapter?.itemCount == 22 }
    }

    @Test
    fun searchFillsReplacesAndShowsEmpty() {
        val main = home()
        click(main, R.id.rl_search)
        val s = next(main, SearchActivity::class.java)
        val gv = s.findViewById<AdapterView<*>>(R.id.gv_index_two)
        // An empty keyword only toasts: no wait dialog opens and no adapter is set.
        click(s, R.id.tv_search)
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast())
        idle()
        assertNull(s.supportFragmentManager.findFragmentByTag("wait"))
        assertNull(gv.adapter)
        // Types the word, submits it and waits on the given check.
        fun search(word: String, check: () -> Boolean) { type(s, R.id.ed_search, word); click(s, R.id.tv_search); waitFor(word, check) }
        search("苹果") { gv.adapter?.count == 3 }
        assertEquals(listOf("烟台红富士苹果", "阿克苏冰糖心苹果", "洛川苹果"), names(gv))
        search("梨") { names(gv) == listOf("砀山酥梨", "库尔勒香梨", "丰水梨") }
        // With no match the empty view shows, and after a frame the grid has no children.
        search("榴莲") { s.findViewById<View>(R.id.rl_empty).isShown }
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals(0, gv.childCount)
        // Unlike an empty keyword, a blank one opens the wait dialog, which closes once the reply
        // is handled.
        waitCloses { type(s, R.id.ed_search, "  "); click(s, R.id.tv_search); s.supportFragmentManager }
        // A later match hides the empty view again.
        search("苹果") { !s.findViewById<View>(R.id.rl_empty).isShown }
        assertEquals("洛川苹果", text(cell(gv, 2), R.id.tv_content))
        tapItem(gv, 1)
        assertEquals("GoodsDetailActivity:103", opened(s))
        // the spec dialog without a picked spec adds the first one
        cell(gv, 0).findViewById<View>(R.id.iv_add_cart).performClick()
        idle()
        specDialog().findViewById<View>(R.id.tv_add_cart).performClick()
        waitFor("the success dialog") { dialogText() == "添加到购物车成功" }
        // Back finishes search, and the cart tab on MainActivity then shows the added line.
        click(s, R.id.iv_back)
        assertTrue(s.isFinishing)
        assertEquals(listOf("烟台红富士苹果 5斤装 x1"), cartLines(main))
    }

    @Test
    fun specDialogFromTheHomeFavouritesAddsTheLine() {
        val main = home()
        cell(main.home(R.id.gv_index_two), 0).findViewById<View>(R.id.iv_add_cart).performClick()
        idle()
        val d = specDialog()
        assertEquals("砀山酥梨 9.90", text(d, R.id.tv_content) + " " + text(d, R.id.tv_price))
        assertEquals(listOf("5斤装", "10斤装"), (0 until 2).map { text(cell(d.findViewById(R.id.gv_guige), it), R.id.tv_content) })
        // Quantity bounds: minus at 1 stays at 1, and 100 plus taps stop at 99.
        d.findViewById<View>(R.id.iv_re).performClick()
        assertEquals("1", text(d, R.id.tv_number))
        repeat(100) { d.findViewById<View>(R.id.iv_ad).performClick() }
        assertEquals("99", text(d, R.id.tv_number))
        // Picking the second spec switches the shown price to that spec's price.
        cell(d.findViewById(R.id.gv_guige), 1).findViewById<View>(R.id.tv_content).performClick()
        assertEquals("18.50", text(d, R.id.tv_price))
        // pick taps the same spec, then 97 minus taps take 99 down to 2, so the cart line reads
        // x2.
        pick(d, 1, 0, 97, R.id.tv_add_cart)
        waitFor("the success dialog") { dialogText() == "添加到购物车成功" }
        assertEquals(listOf("砀山酥梨 10斤装 x2"), cartLines(main))
    }

    /**
     * Opens a popup on the goods page and returns its content view, checked to be showing.
     */
    private fun popup(d: GoodsDetailActivity, opener: Int): View {
        click(d, opener)
        idle()
        return shadowOf(d.application).latestPopupWindow.also { assertTrue(it.isShowing) }.contentView
    }

    @Test
    fun goodsDetailShowsTheGoodsAndAddsToTheCart() {
        val main = home()
        cell(main.home(R.id.rv_index), 0).performClick()
        val d = detail(main)
        assertEquals(2, d.findViewById<ViewPager>(R.id.vp_detail).adapter!!.count)
        // The fields are read from the window's decor view; the second price is the struck-through
        // original price.
        assertEquals(listOf("烟台红富士苹果", "￥12.80", "￥15.80", "果园直供", "SG0101", "2.5kg", "山东烟台", "苹果梨", "5斤装"),
            listOf(R.id.tv_content, R.id.tv_price, R.id.tv_sale, R.id.tv_pinpai, R.id.tv_sn, R.id.tv_maozhong, R.id.tv_city, R.id.tv_fenlei, R.id.tv_spec).map { text(d.window.decorView, it) })
        assertTrue(d.findViewById<TextView>(R.id.tv_sale).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // The description reaches the WebView rewritten with inline style attributes on its
        // paragraphs, which the prefix and substring checks pin down.
        val html = shadowOf(d.findViewById<WebView>(R.id.web_content)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.startsWith("<p>脆甜多汁，当季采摘。</p><p style=\"max-width: 100%;") && html.contains("float:none;text-align:center;\">产地直发"))
        // Page quantity: minus at 1 stays at 1, and 99 plus taps from 1 stop at 99 and leave iv_ad
        // selected.
        click(d, R.id.iv_re)
        assertEquals("1", text(d.window.decorView, R.id.tv_number))
        repeat(99) { click(d, R.id.iv_ad) }
        assertEquals("99", text(d.window.decorView, R.id.tv_number))
        assertTrue(d.findViewById<View>(R.id.iv_ad).isSelected)

        val p = popup(d, R.id.rl_guige)
        assertEquals(listOf("5斤装", "10斤装"), (0 until 2).map { text(cell(p.findViewById(R.id.gv_guige), it), R.id.tv_content) })
        // The popup keeps its own quantity, starting at 1 whatever the page shows.
        assertEquals("1", text(p, R.id.tv_number))
        p.findViewById<View>(R.id.iv_re).performClick()
        assertEquals("1", text(p, R.id.tv_number))
        // Second spec, then three plus taps and one minus tap from 1 give 3; the chosen price is
        // copied back to the page.
        pick(p, 1, 3, 1, R.id.tv_add_cart)
        assertEquals("23.80", text(p, R.id.tv_price))
        assertEquals("23.80", text(d.window.decorView, R.id.tv_price))
        waitFor("the success dialog") { dialogText() == "添加到购物车成功" }
        // The cart icon finishes the goods page and opens MainActivity on its cart tab.
        click(d, R.id.iv_cart)
        assertTrue(d.isFinishing)
        val cart = next(d, MainActivity::class.java)
        idle()
        assertTrue(cart.cartFragment.isVisible && cart.findViewById<View>(R.id.tv_msg).isSelected)
        assertEquals(listOf("烟台红富士苹果 10斤装 x3"), cartLines(cart))
    }

    @Test
    fun goodsDetailBuysNowAndShowsTheServersRefusal() {
        val main = home()
        // The fourth favourite opens its goods page.
        tapItem(main.home(R.id.gv_index_two), 3)
        val d = detail(main)
        val p = popup(d, R.id.tv_buy)
        // First spec with one plus tap gives quantity 2, and buy-now opens the order with info 1
        // and a single line.
        pick(p, 0, 1, 0, R.id.tv_buy)
        val order = next(d, SureOrderActivity::class.java)
        assertEquals(1, order.intent.getIntExtra("info", 0))
        val lv = order.findViewById<ListView>(R.id.lv_order)
        waitFor("the order line") { lv.childCount == 1 }
        assertEquals("散养土鸡蛋 30枚 x 2", cell(lv, 0).let { text(it, R.id.tv_name) + " " + text(it, R.id.tv_spec) + " " + text(it, R.id.tv_number) })
        server.reset() // the login has expired
        // Adding to the cart after the reset shows the server's refusal in a dialog.
        p.findViewById<View>(R.id.tv_add_cart).performClick()
        waitFor("the refusal") { dialogText() == "请先登录" }
        // An unknown goods id still opens the wait dialog, which closes once the reply comes.
        waitCloses { launch(GoodsDetailActivity::class.java, Intent().putExtra("cid", "999")).supportFragmentManager }
    }
}
