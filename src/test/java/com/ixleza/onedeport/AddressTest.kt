/*
 * Drives the address screens end to end under Robolectric against the shared shop server from
 * AppTest. Most tests log in, open the address list from the centre tab, and work the add, edit,
 * list and range-map screens by taps and typed text. The helpers chain in a fixed order:
 * centreList drains the pending intents before it navigates, addForm lays the list out before
 * pressing its footer button, and add waits for the form to finish, then pauses and resumes the
 * list and waits for one more row. Replies arrive on the main looper, so every check after a
 * request goes through waitFor. The last test reads region data straight from StringUtil, without
 * any screen.
 */
package com.ixleza.onedeport

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.ixleza.onedeport.ui.AddAddressActivity
import com.ixleza.onedeport.ui.DistanceActivity
import com.ixleza.onedeport.ui.EditAddressActivity
import com.ixleza.onedeport.ui.GoodsDetailActivity
import com.ixleza.onedeport.ui.SetAddressActivity
import com.ixleza.onedeport.ui.SureOrderActivity
import com.ixleza.onedeport.util.StringUtil
import com.lljjcoder.citypickerview.widget.CityPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AddressTest : AppTest() {
    /**
     * Coordinates the tests expect for the preset region, both as the user's location on the map
     * and as the lat and lon extras sent to DistanceActivity.
     */
    private val wuhan = LatLng(30.5928, 114.3055)

    /**
     * Depth-first search of a view tree for the first TextView whose text equals text exactly. A
     * non-group view that doesn't match gives null, and a group gives the first hit among its
     * children in child order, or null.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Lays the address list out and returns its address rows (the footer left out). */
    private fun rows(a: SetAddressActivity): List<View> {
        val lv = a.findViewById<ListView>(R.id.lv_address)
        // Forces a layout at a fixed 1080 by 5000 pixels so the ListView creates child views for
        // its rows; a list that hasn't been laid out has no children to read.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        lv.layout(0, 0, 1080, 5000)
        // The last child is the footer holding the add button, so it is dropped: with two
        // addresses the list has three children and rows returns children 0 and 1. This relies on
        // every row fitting in the 5000-pixel height.
        return (0 until lv.childCount - 1).map { lv.getChildAt(it) }
    }

    private fun names(a: SetAddressActivity) = rows(a).map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun openList(from: Activity, tag: Int? = null): ActivityController<SetAddressActivity> {
        // Waits with peek so the intent stays queued, then consumes it with nextStartedActivity. A
        // tag that is passed must match the intent's int extra, which reads as 0 when absent.
        waitFor("the address list to start") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(SetAddressActivity::class.java.name, intent.component!!.className)
        if (tag != null) assertEquals(tag, intent.getIntExtra("tag", 0))
        return Robolectric.buildActivity(SetAddressActivity::class.java, intent).setup()
    }

    private fun centreList(): ActivityController<SetAddressActivity> {
        val main = login()
        // Consumes every pending started intent, including the permission request MainActivity
        // fires on start, so openList sees only the list's intent.
        while (shadowOf(main).nextStartedActivity != null) Unit // the start's permission request
        click(main, R.id.ll_center)
        // The centre tab's fragment must be shown before its address entry can be tapped.
        waitFor { main.centerFragment.isVisible }
        click(main, R.id.tv_wddz)
        return openList(main)
    }

    /** Shown dialog fragment under tag ("c" prompt, "s" single) with the given text. */
    private fun dialog(a: FragmentActivity, tag: String, text: String): DialogFragment {
        // Set inside the waitFor lambda so the fragment found last is returned once its content
        // text matches; the !! below holds because waitFor returns only after a match.
        var d: DialogFragment? = null
        waitFor("dialog $text") {
            d = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            d?.view?.findViewById<TextView>(R.id.tv_content)?.text == text
        }
        return d!!
    }

    /**
     * Presses the confirm view inside the matched dialog fragment.
     */
    private fun sure(a: FragmentActivity, tag: String, text: String) = dialog(a, tag, text).view!!.findViewById<View>(R.id.tv_sure).performClick()

    /** Taps the region row, checks the picker's preset, scrolls its wheels as a user would and confirms. */
    private fun region(a: Activity, province: String, city: String, district: String) {
        click(a, R.id.rl_address)
        val p = ShadowDialog.getLatestDialog() as CityPicker
        assertTrue(p.isShowing)
        // NumberPicker's private setValueInternal is called with notify set to true so the
        // picker's value-change listeners run; setValue would change the wheel without notifying
        // them.
        val spin = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java).apply { isAccessible = true }
        // Order matters: each wheel's displayedValues are read only when its turn comes, so a city
        // or district list that changes with the wheel above is read in its changed state. indexOf
        // gives -1 if the name is not on the wheel.
        listOf(p.provinceWheel to province, p.cityWheel to city, p.districtWheel to district).forEach { (w, v) ->
            spin.invoke(w, w.displayedValues.indexOf(v), true)
        }
        // Confirms through the button found by its label in the dialog's window, then checks that
        // the picker closed.
        find(p.window!!.decorView, "确定")!!.performClick()
        assertFalse(p.isShowing)
    }

    private fun fill(a: Activity, name: String, phone: String, street: String) {
        type(a, R.id.ed_name, name)
        type(a, R.id.ed_phone, phone)
        type(a, R.id.ed_address, street)
    }

    private fun addForm(list: ActivityController<SetAddressActivity>): AddAddressActivity {
        // Lays the list out first so the footer button view exists before it is clicked; next then
        // checks that the started screen is AddAddressActivity, and its title is checked too.
        rows(list.get())
        click(list.get(), R.id.btn_fb_d_h_g)
        return next(list.get(), AddAddressActivity::class.java).also { assertEquals("添加地址", text(it, R.id.tv_title)) }
    }

    /** Adds an address through the list's footer button and the add form; the list reloads on return. */
    private fun add(list: ActivityController<SetAddressActivity>, name: String, def: Boolean = false) {
        val a = addForm(list)
        // Every address added here gets the same phone, street and region, which the later
        // assertions on rows and order screens compare against.
        fill(a, name, "13900000000", "解放大道1号")
        region(a, "湖北省", "武汉市", "江汉区")
        // tv_def toggles the default flag, so it is tapped only when def is true.
        if (def) click(a, R.id.tv_def)
        click(a, R.id.bt_commit)
        sure(a, "s", "添加地址成功")
        waitFor("the add form to close") { a.isFinishing }
        // The row count is taken before the reload. Pausing and resuming makes the list fetch
        // again, and the wait ends only when exactly one more row shows, e.g. 1 row before gives 2
        // after.
        val n = rows(list.get()).size
        list.pause().resume()
        waitFor("the list to reload") { rows(list.get()).size == n + 1 }
    }

    @Test
    fun listShowsDefaultSetsDefaultDeletesAndEdits() {
        val list = centreList()
        assertEquals("地址管理", text(list.get(), R.id.tv_title))
        add(list, "张三", def = true)
        add(list, "李四")
        val a = list.get()
        // The address added with def = true is expected first, with its default mark selected and
        // the second's not.
        assertEquals(listOf("张三", "李四"), names(a))
        // The row shows province, city, district and street joined with no separators, while the
        // form shows the region joined by hyphens.
        assertEquals("湖北省武汉市江汉区解放大道1号", rows(a)[1].findViewById<TextView>(R.id.tv_address).text.toString())
        assertEquals(listOf(true, false), rows(a).map { it.findViewById<View>(R.id.tv_def).isSelected })

        // Setting the second row as default goes through a confirm prompt under tag c; after the
        // reply the mark moves, so the first row's is cleared.
        rows(a)[1].findViewById<View>(R.id.tv_def).performClick()
        sure(a, "c", "确定设置为默认地址吗？")
        waitFor("the new default") { rows(a)[1].findViewById<View>(R.id.tv_def).isSelected }
        assertFalse(rows(a)[0].findViewById<View>(R.id.tv_def).isSelected)

        // Deletion shows once the server replies; the reload after pause and resume then checks
        // that the deletion was stored and not only dropped from the adapter.
        rows(a)[0].findViewById<View>(R.id.tv_delete).performClick()
        sure(a, "c", "确定要删除地址吗？")
        waitFor("the row to go") { rows(a).size == 1 }
        assertEquals(listOf("李四"), names(a))
        list.pause().resume()
        waitFor("the reload") { names(a) == listOf("李四") }

        // The edit button starts EditAddressActivity, which loads the stored address itself, so
        // the name field fills in only after that reply.
        rows(a)[0].findViewById<View>(R.id.tv_edit).performClick()
        val edit = next(a, EditAddressActivity::class.java)
        waitFor("the stored address") { text(edit, R.id.ed_name) == "李四" }
    }

    @Test
    fun pickModeHandsTheTappedAddressToTheOrder() {
        // The one address saved through the centre list is the single row the pick list shows
        // later.
        add(centreList(), "王五")
        val goods = launch(GoodsDetailActivity::class.java, Intent().putExtra("cid", "101"))
        waitFor("the goods") { goods.isLoad }
        click(goods, R.id.tv_buy)
        // Buying from the goods page opens a popup window whose own tv_buy confirms the purchase
        // and opens the order screen.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_buy).performClick()
        val order = next(goods, SureOrderActivity::class.java)
        click(order, R.id.rl_set_address)
        // Before an address is picked, the order screen shows the tv_selt prompt.
        assertTrue(order.findViewById<View>(R.id.tv_selt).isShown)
        // Kept so that the pick list's result can be handed back to the order with the original
        // request intent.
        val request = shadowOf(order).peekNextStartedActivityForResult()
        // The order starts the list in pick mode with tag 123.
        val pick = openList(order, 123).get()
        waitFor("the addresses") { rows(pick).size == 1 }
        val lv = pick.findViewById<ListView>(R.id.lv_address)
        // In pick mode a row tap finishes the list at once, with result code 321 and a bundle
        // under ads holding the address fields.
        lv.performItemClick(rows(pick)[0], 0, 0)
        assertTrue(pick.isFinishing)
        assertEquals(321, shadowOf(pick).resultCode)
        val ads = shadowOf(pick).resultIntent.getBundleExtra("ads")!!
        assertEquals("王五", ads.getString("name"))
        assertEquals("13900000000", ads.getString("mobile"))
        // Robolectric does not pass results between separately built activities, so the result is
        // delivered to the order by hand; the order then hides the prompt and shows the picked
        // name, full address and id.
        shadowOf(order).receiveResult(request.intent, 321, shadowOf(pick).resultIntent)
        assertFalse(order.findViewById<View>(R.id.tv_selt).isShown)
        assertEquals("王五", text(order, R.id.tv_name))
        assertEquals("湖北省武汉市江汉区解放大道1号", text(order, R.id.tv_address))
        assertEquals(ads.getString("id"), order.addressId)
    }

    @Test
    fun addFormChecksFieldsAndPresetRegion() {
        val a = addForm(centreList())
        // An empty form is refused with the incomplete-information toast.
        click(a, R.id.bt_commit)
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast())
        type(a, R.id.ed_address, "解放大道1号")
        // With the region still unset, the range button only shows a toast.
        click(a, R.id.tv_distance)
        assertEquals("请填写地址信息", ShadowToast.getTextOfLatestToast())
        click(a, R.id.rl_address)
        val p = ShadowDialog.getLatestDialog() as CityPicker
        // The picker opens preset to the Hubei, Wuhan, Jianghan region, and confirming without
        // scrolling writes that region into tv_address.
        assertEquals(listOf("湖北省", "武汉市", "江汉区"), listOf(p.provinceWheel, p.cityWheel, p.districtWheel).map { it.displayedValues[it.value] })
        find(p.window!!.decorView, "确定")!!.performClick()
        assertEquals("湖北省-武汉市-江汉区", text(a, R.id.tv_address))
        type(a, R.id.ed_name, "张三")
        click(a, R.id.bt_commit)
        // Name, street and region alone are still incomplete, since the phone is empty.
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast())
        click(a, R.id.tv_distance)
        // With street and region set, the range button starts DistanceActivity with the address's
        // lat and lon; the 0.0 defaults would fail the match if the extras were missing.
        waitFor("the range map") { shadowOf(a).peekNextStartedActivity() != null }
        val map = shadowOf(a).nextStartedActivity
        assertEquals(DistanceActivity::class.java.name, map.component!!.className)
        assertEquals(wuhan, LatLng(map.getDoubleExtra("lat", 0.0), map.getDoubleExtra("lon", 0.0)))
    }

    @Test
    fun rangeMapShowsTheUserTheShopAndItsRadius() {
        val a = addForm(centreList())
        type(a, R.id.ed_address, "解放大道1号")
        region(a, "湖北省", "武汉市", "江汉区")
        click(a, R.id.tv_distance)
        waitFor("the range map to start") { shadowOf(a).peekNextStartedActivity() != null }
        // Built from the form's real intent so the map screen gets the lat and lon extras the form
        // sent.
        val c = Robolectric.buildActivity(DistanceActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        val map = c.get()
        assertEquals("配送范围", text(map, R.id.tv_title))
        val baidu = map.findViewById<MapView>(R.id.mv_map).getMap()
        // The user's location layer is on and placed at the address's coordinates.
        assertTrue(baidu.locationEnabled)
        assertEquals(wuhan, baidu.locationData!!.let { LatLng(it.latitude, it.longitude) })
        // The overlays arrive after the shop's data comes back: first a polyline from the address
        // to the shop, then a circle of radius 5000 around the shop.
        waitFor("the shop's range") { baidu.overlays.size == 2 }
        val shop = LatLng(30.58, 114.27)
        assertEquals(listOf(wuhan, shop), (baidu.overlays[0] as PolylineOptions).points)
        val ring = baidu.overlays[1] as CircleOptions
        assertEquals(shop, ring.center)
        assertEquals(5000, ring.radius)
        val mv = map.findViewById<MapView>(R.id.mv_map)
        assertTrue(mv.drawing)
        // Tearing the activity down must destroy the MapView and turn the location layer off,
        // checked on the view and map kept from before.
        c.pause().stop().destroy()
        assertTrue(mv.destroyed && !baidu.locationEnabled)
    }

    @Test
    fun addRefusesOutOfRangeUnknownPlacesAndServerErrors() {
        val list = centreList()
        val a = addForm(list)
        fill(a, "张三", "13900000000", "长安街1号")
        // A Beijing address falls outside the range, so saving is refused by a dialog and the form
        // stays open.
        region(a, "北京市", "北京市", "东城区")
        assertEquals("北京市-北京市-东城区", text(a, R.id.tv_address))
        click(a, R.id.bt_commit)
        sure(a, "s", "超出配送范围")
        assertFalse(a.isFinishing)
        region(a, "湖北省", "武汉市", "洪山区")
        // A blank street can't be located, so saving stops with a toast.
        type(a, R.id.ed_address, " ")
        click(a, R.id.bt_commit)
        waitFor("the search") { ShadowToast.getTextOfLatestToast() == "未获取到地址" }
        type(a, R.id.ed_address, "珞喻路1号")
        // A malformed phone passes the form, but the server rejects it and its message shows as a
        // toast.
        type(a, R.id.ed_phone, "123")
        click(a, R.id.bt_commit)
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "手机号码格式有误" }
        type(a, R.id.ed_phone, "13900000000")
        click(a, R.id.bt_commit)
        sure(a, "s", "添加地址成功")
        list.pause().resume()
        // Only the last attempt was saved, so the list holds exactly one address.
        waitFor("the one saved address") { names(list.get()) == listOf("张三") }
    }

    @Test
    fun editFillsTheFormAndUpdatesThatAddress() {
        val list = centreList()
        add(list, "张三", def = true)
        // The edit form loads the stored address after it opens, so the test waits for the name
        // before reading the other fields.
        rows(list.get())[0].findViewById<View>(R.id.tv_edit).performClick()
        val e = next(list.get(), EditAddressActivity::class.java)
        waitFor("the stored address") { text(e, R.id.ed_name) == "张三" }
        assertEquals("编辑地址", text(e, R.id.tv_title))
        assertEquals("13900000000", text(e, R.id.ed_phone))
        assertEquals("湖北省-武汉市-江汉区", text(e, R.id.tv_address))
        assertEquals("解放大道1号", text(e, R.id.ed_address))
        assertTrue(e.findViewById<View>(R.id.tv_def).isSelected)
        click(e, R.id.tv_distance)
        waitFor("the range map") { shadowOf(e).peekNextStartedActivity() != null }
        // Before any change, the range map gets the stored address's latitude.
        assertEquals(wuhan.latitude, shadowOf(e).nextStartedActivity.getDoubleExtra("lat", 0.0), 1e-9)
        // Moving the region to Yichang is refused as out of range, the same as for a new address.
        region(e, "湖北省", "宜昌市", "西陵区")
        click(e, R.id.bt_commit)
        sure(e, "s", "超出配送范围")
        region(e, "湖北省", "武汉市", "武昌区")
        type(e, R.id.ed_name, "张三丰")
        type(e, R.id.ed_address, "中北路2号")
        // Tapping tv_def clears the default flag that was loaded as set.
        click(e, R.id.tv_def)
        click(e, R.id.bt_commit)
        sure(e, "s", "编辑地址成功")
        waitFor("the form to close") { e.isFinishing }
        list.pause().resume()
        // After the reload the single row carries the new name, region and street, and is no
        // longer the default.
        waitFor("the updated row") { names(list.get()) == listOf("张三丰") }
        val row = rows(list.get())[0]
        assertEquals("湖北省武汉市武昌区中北路2号", row.findViewById<TextView>(R.id.tv_address).text.toString())
        assertFalse(row.findViewById<View>(R.id.tv_def).isSelected)
    }

    @Test
    fun regionDataComesFromTheBundledFile() {
        // Provinces come back in the bundled file's order; a province gives its cities, a
        // municipality lists itself as its one city, and an unknown name gives an empty list.
        val provinces = StringUtil.getProvince()
        assertEquals(listOf("北京市", "上海市", "湖北省"), provinces.take(3))
        assertTrue("广东省" in provinces)
        assertEquals(listOf("武汉市", "黄石市", "十堰市", "宜昌市", "襄阳市", "荆州市"), StringUtil.getCity("湖北省"))
        assertEquals(listOf("北京市"), StringUtil.getCity("北京市"))
        assertTrue(StringUtil.getCity("火星").isEmpty())
    }
}
