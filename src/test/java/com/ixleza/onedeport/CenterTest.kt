/*
 * Tests the personal-centre tab of MainActivity and the screens it opens: profile editing, the
 * wallet, recharge and the questions list. Besides driving the UI, the test posts directly to the
 * test server through api(), using the token the app stored at login. It does this to create
 * orders, read the balance and check saved profile fields without going through the screens.
 * Screens opened by a click are taken from Robolectric's started-activity queue, and results are
 * fed back with receiveResult as if the opened activity had returned. Media is registered under
 * MediaStore's authority before the profile screen opens.
 */
package com.ixleza.onedeport

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.ui.AboutMeActivity
import com.ixleza.onedeport.ui.MainActivity
import com.ixleza.onedeport.ui.MyInfoActivity
import com.ixleza.onedeport.ui.OrderActivity
import com.ixleza.onedeport.ui.QuestionActivity
import com.ixleza.onedeport.ui.RechargeActivity
import com.ixleza.onedeport.ui.SetActivity
import com.ixleza.onedeport.ui.SetAddressActivity
import com.ixleza.onedeport.ui.WalletActivity
import com.ixleza.onedeport.util.PayResult
import com.ixleza.onedeport.util.SPUtils
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CenterTest : AppTest() {

    /** Stands in for the phone's media store: a scanned file keeps its file Uri. */
    class Media : ContentProvider() {
        /**
         * Whatever method is called, the answer's EXTRA_STREAM is a file Uri built from the path
         * in arg, so arg must not be null.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(File(arg!!))) }
        override fun onCreate() = true
        /**
         * Queries, inserts, updates and deletes do nothing: query and insert return null, while
         * delete and update report 0 rows.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Posts to the stand-in with the logged-in token, as a second device of the same user would. */
    private fun api(path: String, vararg fields: Pair<String, String>): JSONObject {
        // The URL is the server base, then index.php/, then the API path, for example
        // App/ApiUser/index.
        val c = URL(server.url + "index.php/" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The stored login token is added after the given fields, so each call acts as the
        // logged-in user.
        val all = fields.toList() + ("token" to SPUtils.getInstance().getString(Constant.TOKEN))
        // The body is form-encoded: only the values go through URLEncoder with UTF-8, and the keys
        // are written as given.
        c.outputStream.use { o -> o.write(all.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        // The whole reply is read as UTF-8 and parsed as one JSON object; a reply that is not JSON
        // throws.
        return JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    private fun order(pay: String) {
        // When get_default_address returns an empty data array, one default address is created, so
        // add_order has an address_id to use.
        if (api("App/ApiUser/get_default_address").getJSONArray("data").length() == 0)
            api("App/ApiUser/add_address", "consignee" to "李四", "mobile" to "13900139000", "p_c_d" to "湖北省-武汉市-洪山区", "address" to "1号", "is_default" to "1")
        val address = api("App/ApiUser/get_default_address").getJSONArray("data").getJSONObject(0).getString("address_id")
        // One unit of goods 101 goes into the cart, then the order is placed with the given
        // pay_code, and a reply code of 1 is asserted.
        api("App/ApiCart/add_cart", "goods_id" to "101", "goods_num" to "1", "type" to "2")
        assertEquals(1, api("App/ApiCart/add_order/act/add_order", "address_id" to address, "ps_id" to "1", "pay_code" to pay).getInt("code"))
    }

    /**
     * Reads the balance as the server's string, for example "500.00" for a new account.
     */
    private fun balance() = api("App/ApiUser/index").getJSONObject("data").getJSONObject("userinfo").getString("user_money")

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun centre(): MainActivity {
        val main = login()
        click(main, R.id.ll_center)
        // The phone number appears once the tab's first user reply has been applied; tv_phone may
        // not be inflated yet, hence the nullable lookup.
        waitFor("the user reply") { main.findViewById<TextView?>(R.id.tv_phone)?.text.toString() == "13800138000" }
        return main
    }

    /**
     * nextStartedActivity removes the intent from the queue, so each call returns the next screen
     * opened, or null when none is left.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    private fun singleDialogText(a: FragmentActivity): String? {
        // Running pending transactions first lets a dialog fragment just committed under tag "s"
        // be found; until its view exists the result is null, which save() polls on.
        a.supportFragmentManager.executePendingTransactions()
        return a.supportFragmentManager.findFragmentByTag("s")?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()
    }

    private fun image(file: File, color: Int): File {
        // Writes an 8 × 8 PNG filled with one RGB colour; the tests use two colours, so each
        // upload can be told apart by its bytes.
        val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, color) }
        ImageIO.write(img, "png", file)
        return file
    }

    @Test
    fun centreTabShowsTheUserCountsAndOpensItsRows() {
        val main = centre()
        assertEquals("橙子", text(main, R.id.tv_nick))
        waitFor("the avatar") { main.findViewById<ImageView>(R.id.iv_avatar).drawable is BitmapDrawable }
        // All three order-count badges stay hidden while their counts are 0.
        listOf(R.id.tvDzfNum, R.id.tvDfhNum, R.id.tvYfhNum).forEach { assertEquals(View.GONE, main.findViewById<View>(it).visibility) }

        // The order is created on the server, so the tab only shows it after a reload, triggered
        // here by result code 103 coming back from the profile screen.
        order("1")
        click(main, R.id.rl_info)
        val forInfo = started(main)
        assertEquals(MyInfoActivity::class.java.name, forInfo.component!!.className)
        shadowOf(main).receiveResult(forInfo, 103, null)
        waitFor("reload after 103") { main.findViewById<View>(R.id.tvDzfNum).visibility == View.VISIBLE }
        assertEquals("1", text(main, R.id.tvDzfNum))

        // An order with pay code 3 is counted under tvDfhNum, and switching tabs away and back
        // reloads the counts without any result.
        order("3")
        click(main, R.id.ll_table)
        click(main, R.id.ll_center)
        waitFor("reload when shown") { main.findViewById<View>(R.id.tvDfhNum).visibility == View.VISIBLE }
        assertEquals("1", text(main, R.id.tvDfhNum))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvYfhNum).visibility)

        // The five order rows each open OrderActivity with type equal to their position, 0 to 4.
        listOf(R.id.tv_all_order, R.id.tv_dzf, R.id.tv_dfh, R.id.tv_yfh, R.id.tv_ywc).forEachIndexed { i, row ->
            click(main, row)
            val intent = started(main)
            assertEquals(OrderActivity::class.java.name, intent.component!!.className)
            assertEquals(i, intent.getIntExtra("type", -1))
        }
        mapOf(R.id.iv_set to SetActivity::class.java, R.id.tv_wdqb to WalletActivity::class.java, R.id.tv_wddz to SetAddressActivity::class.java,
            R.id.tv_cjwt to QuestionActivity::class.java).forEach { (row, type) ->
            click(main, row)
            assertEquals(type.name, started(main).component!!.className)
        }
        // The two article rows pass fixed article ids to AboutMeActivity in the "info" extra.
        mapOf(R.id.tv_gywm to "1246", R.id.tv_yhxy to "1247").forEach { (row, article) ->
            click(main, row)
            val intent = started(main)
            assertEquals(AboutMeActivity::class.java.name, intent.component!!.className)
            assertEquals(article, intent.getStringExtra("info"))
        }
        click(main, R.id.tv_lxkf)
        val dial = started(main)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:4008006666", dial.dataString)
    }

    private fun profile(main: MainActivity): MyInfoActivity {
        // Registering Media here means the profile screen's media-store calls reach it; the screen
        // counts as loaded once the phone field is filled from the server.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        click(main, R.id.rl_info)
        val info = next(main, MyInfoActivity::class.java)
        waitFor("the profile") { text(info, R.id.ed_number) == "13800138000" }
        return info
    }

    private fun pickSex(info: MyInfoActivity, index: Int) {
        click(info, R.id.rl_sex)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as NumberPicker).value = index
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the button click before the caller reads tv_sex.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun avatarPopup(info: MyInfoActivity, item: Int): Intent {
        click(info, R.id.rl_avatar)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // Picking an item dismisses the popup, and the intent it starts is returned for the test
        // to answer.
        popup.contentView.findViewById<View>(item).performClick()
        assertFalse(popup.isShowing)
        return started(info)
    }

    private fun save(info: MyInfoActivity): String {
        click(info, R.id.tv_right)
        waitFor("the save reply") { singleDialogText(info) != null }
        val text = singleDialogText(info)!!
        // Confirming the dialog lets the screen act on the outcome: on success it finishes with
        // result 103, on an error it stays open.
        info.supportFragmentManager.findFragmentByTag("s")!!.view!!.findViewById<View>(R.id.tv_sure).performClick()
        return text
    }

    private fun assertUploaded(file: File) {
        val url = api("App/ApiUser/userinfo").getJSONObject("data").getString("head_pic")
        // The avatar counts as uploaded only when the local file's bytes equal the bytes
        // downloaded from the head_pic URL.
        assertTrue(file.readBytes().contentEquals(URL(url).readBytes()))
    }

    @Test
    fun profileSavesSexAndCameraAvatarAndReturns103() {
        val main = centre()
        val info = profile(main)
        assertEquals("橙子", text(info, R.id.ed_nike))
        assertEquals("男", text(info, R.id.tv_sex))
        pickSex(info, 1)
        assertEquals("女", text(info, R.id.tv_sex))

        val camera = avatarPopup(info, R.id.tv_take)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The test writes the photo at the EXTRA_OUTPUT path the app asked for and returns
        // RESULT_OK with no data, so the app must read its own output file, which becomes
        // file["head_pic"].
        val photo = image(File(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!), 0x3366CC)
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue((info.findViewById<ImageView>(R.id.iv_avatar).drawable as BitmapDrawable).bitmap != null)
        assertEquals(photo, info.file["head_pic"])

        type(info, R.id.ed_nike, "橙子二号")
        assertEquals("资料保存成功!", save(info))
        // A successful save sets result code 103 and finishes; the server then holds the new
        // nickname and sex "2".
        assertEquals(103, shadowOf(info).resultCode)
        assertTrue(info.isFinishing)
        val data = api("App/ApiUser/userinfo").getJSONObject("data")
        assertEquals("橙子二号", data.getString("nickname"))
        assertEquals("2", data.getString("sex"))
        assertUploaded(photo)
        // Feeding 103 back to MainActivity makes the centre tab reload and show the new nickname.
        shadowOf(main).receiveResult(info.intent, 103, null)
        waitFor("the centre tab to reload") { text(main, R.id.tv_nick) == "橙子二号" }
    }

    @Test
    fun profileGalleryPickCancelAndServerRefusal() {
        val main = centre()
        // Setting sex "2" on the server first makes the profile open on 女, so picking index 0 is a
        // real change.
        api("App/ApiUser/update_userinfo", "nickname" to "橙子", "mobile" to "13800138000", "sex" to "2")
        val info = profile(main)
        assertEquals("女", text(info, R.id.tv_sex))
        pickSex(info, 0)
        assertEquals("男", text(info, R.id.tv_sex))

        val cancelled = avatarPopup(info, R.id.tv_chose)
        assertEquals(Intent.ACTION_PICK, cancelled.action)
        assertEquals("image/*", cancelled.type)
        // A cancelled pick leaves the file map empty; a gallery pick then returns its image as the
        // data Uri, whose path becomes head_pic.
        shadowOf(info).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertTrue(info.file.isEmpty())
        val gallery = image(File(info.cacheDir, "gallery.png"), 0xCC6633)
        shadowOf(info).receiveResult(avatarPopup(info, R.id.tv_chose), Activity.RESULT_OK, Intent().setData(Uri.fromFile(gallery)))
        assertEquals(gallery.path, info.file["head_pic"]!!.path)
        assertTrue((info.findViewById<ImageView>(R.id.iv_avatar).drawable as BitmapDrawable).bitmap != null)

        // An empty nickname is rejected with a message; the screen stays open and its result code
        // is not 103.
        type(info, R.id.ed_nike, "")
        assertEquals("昵称不能为空", save(info))
        assertFalse(info.isFinishing)
        assertNotEquals(103, shadowOf(info).resultCode)
        type(info, R.id.ed_nike, "小橙")
        assertEquals("资料保存成功!", save(info))
        assertTrue(info.isFinishing)
        // Index 0 was saved as sex "1", and the gallery image is the uploaded avatar.
        assertEquals("1", api("App/ApiUser/userinfo").getJSONObject("data").getString("sex"))
        assertUploaded(gallery)
    }

    /**
     * Builds WalletActivity from the intent the click queued, through a controller, so tests can
     * pause and resume it.
     */
    private fun wallet(main: MainActivity) = Robolectric.buildActivity(WalletActivity::class.java,
        started(main.also { click(it, R.id.tv_wdqb) }).also { assertEquals(WalletActivity::class.java.name, it.component!!.className) }).setup()

    @Test
    fun walletShowsBalanceAndHistoryAgainOnResume() {
        val controller = wallet(centre())
        val wallet = controller.get()
        waitFor("the balance") { text(wallet, R.id.tv_money) == "￥500.00" }
        // Besides showing the balance, the wallet stores the balance string in AppConstant.
        assertEquals("500.00", AppConstant.instance.user_money)
        val list = wallet.findViewById<ListView>(R.id.lv_recode)
        waitFor("the history") { list.adapter != null }
        assertEquals(0, list.adapter.count)

        // A pay-code-3 order lowers the balance. Pausing and resuming reloads both the balance and
        // the history, which gains one row for the payment with a negative amount.
        order("3")
        val left = balance()
        controller.pause().resume()
        waitFor("the new balance") { text(wallet, R.id.tv_money) == "￥$left" && list.adapter.count == 1 }
        assertEquals(left, AppConstant.instance.user_money)
        val row = list.adapter.getView(0, null, list)
        assertTrue(row.findViewById<TextView>(R.id.tv_type).text.startsWith("订单支付"))
        assertTrue(row.findViewById<TextView>(R.id.tv_money).text.startsWith("￥-"))

        click(wallet, R.id.tv_recharge)
        assertEquals(RechargeActivity::class.java.name, started(wallet).component!!.className)
    }

    private fun recharge(): RechargeActivity {
        // isRecharge is a shared static, so it is reset to false before each recharge test; the
        // WeChat test expects it to become true.
        AppConstant.isRecharge = false
        val wallet = wallet(centre()).get()
        click(wallet, R.id.tv_recharge)
        return next(wallet, RechargeActivity::class.java)
    }

    /** The path and the named fields of the app's last request. */
    private fun sent(vararg keys: String) = ApiClient.instance.requestParam!!.let { r ->
        listOf(r.uri.substringAfter(server.url)) + keys.map { r.getParams(it).single().value.toString() } }

    @Test
    fun alipayRechargeRunsPayTaskAndStaysUnpaid() {
        val recharge = recharge()
        assertTrue(recharge.findViewById<View>(R.id.iv_zfb).isSelected)
        assertFalse(recharge.findViewById<View>(R.id.iv_wx).isSelected)
        var answer: String? = null
        // The activity's own handler is wrapped: the wrapper records the string the pay task
        // posts, then hands the message on unchanged.
        val own = recharge.handler
        recharge.handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                answer = msg.obj as String
                own.handleMessage(msg)
            }
        }
        type(recharge, R.id.ed_money, "50")
        click(recharge, R.id.bt_commit)
        // The commit first asks for a recharge order of 50 with pay code 1.
        assertEquals(listOf(ApiClient.RECHARGE, "50", "1"), sent("account", "pay_code"))
        waitFor("the Alipay answer") { answer != null }
        // Next, the last request goes to PAY_ORDER with an order number starting "CZ" and the same
        // pay code.
        assertTrue(sent("orderSN", "pay_code").let { it[0] == ApiClient.PAY_ORDER && it[1].startsWith("CZ") && it[2] == "1" })
        // With a status other than "9000", the screen stays open with no toast, isRecharge stays
        // false and the balance stays unchanged.
        assertNotEquals("9000", PayResult(answer).resultStatus)
        assertFalse(recharge.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(AppConstant.isRecharge)
        assertEquals("500.00", balance())
    }

    @Test
    fun wechatIsTheOtherChoiceAndClosesTheScreen() {
        val recharge = recharge()
        val zfb = recharge.findViewById<View>(R.id.iv_zfb)
        val wx = recharge.findViewById<View>(R.id.iv_wx)
        // The two rows act as a radio pair: choosing WeChat sets paycode "2" and Alipay sets "1",
        // and clicking the chosen row again keeps it chosen.
        click(recharge, R.id.rl_wx)
        assertTrue(wx.isSelected && !zfb.isSelected)
        assertEquals("2", recharge.paycode)
        click(recharge, R.id.rl_zfb)
        assertTrue(zfb.isSelected && !wx.isSelected)
        assertEquals("1", recharge.paycode)
        click(recharge, R.id.rl_wx)
        click(recharge, R.id.rl_wx)
        assertTrue(wx.isSelected && !zfb.isSelected)
        type(recharge, R.id.ed_money, "20")
        click(recharge, R.id.bt_commit)
        assertEquals(listOf(ApiClient.RECHARGE, "20", "2"), sent("account", "pay_code"))
        // With WeChat, the screen finishes after the recharge request and sets isRecharge, while
        // the balance stays 500.00.
        waitFor("the WeChat request") { recharge.isFinishing }
        assertTrue(AppConstant.isRecharge)
        assertEquals("500.00", balance())
    }

    @Test
    fun questionsListOpensTheArticle() {
        val main = centre()
        click(main, R.id.tv_cjwt)
        val questions = next(main, QuestionActivity::class.java)
        val list = questions.findViewById<ListView>(R.id.lv_question)
        waitFor("the questions") { list.adapter != null }
        // The same first page is fetched directly for comparison, and the list shows its three
        // entries in order.
        val expected = api("App/ApiUser/article_error", "p" to "1").getJSONArray("data")
        assertEquals(3, list.adapter.count)
        for (i in 0 until 3) {
            val row = list.adapter.getView(i, null, list)
            assertEquals(expected.getJSONObject(i).getString("title"), row.findViewById<TextView>(R.id.tv_one).text.toString())
            assertEquals(expected.getJSONObject(i).getString("description"), row.findViewById<TextView>(R.id.tv_two).text.toString())
        }
        // Clicking the second entry opens AboutMeActivity with that entry's article id, "1302",
        // and the screen then loads the matching title.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val intent = shadowOf(questions).peekNextStartedActivity()
        assertEquals("1302", intent.getStringExtra("info"))
        val article = next(questions, AboutMeActivity::class.java)
        waitFor("the article") { text(article, R.id.tv_title) == expected.getJSONObject(1).getString("title") }
    }
}
