/*
 * Drives the login, registration, password-reset, WeChat binding, settings and agreement screens
 * in Robolectric against a test server. The tests assert on toasts, started intents, the stored
 * login state and the requests that ApiClient builds. Each test starts with the phone and user id
 * cleared, and helpers such as type, click, waitFor and next operate the screens. Picture codes
 * are read from the shared CodeUtils instance and SMS codes from the server, so flows can finish
 * without user input.
 */
package com.ixleza.onedeport

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.ui.AboutMeActivity
import com.ixleza.onedeport.ui.BindPhoneActivity
import com.ixleza.onedeport.ui.ForgetPwdActivity
import com.ixleza.onedeport.ui.LoginActivity
import com.ixleza.onedeport.ui.MainActivity
import com.ixleza.onedeport.ui.RegisterActivity
import com.ixleza.onedeport.ui.SetActivity
import com.ixleza.onedeport.ui.SetPwdActivity
import com.ixleza.onedeport.ui.StandardWebviewActivity
import com.ixleza.onedeport.util.CodeUtils
import com.ixleza.onedeport.util.SPUtils
import com.ixleza.onedeport.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class AccountTest : AppTest() {

    /**
     * Returns the text of the latest toast shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Runs the main looper's tasks that are due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun isLoggedIn() = SPUtils.getInstance().getBoolean(Constant.IS_LOGIN)
    /**
     * Returns the spinner that DialogFragmentHelper adds under tag "wait", or null when it is
     * absent.
     */
    private fun waitDialog(a: Activity) = (a as AppCompatActivity).supportFragmentManager.findFragmentByTag("wait")

    /**
     * AppConstant is a shared instance, so without this reset values from one test would reach the
     * next.
     */
    @Before
    fun forgetUser() {
        AppConstant.instance.phone = null
        AppConstant.instance.user_id = null
    }

    /** Drops the started intents (MainActivity's permission request among them) that the shared record still holds. */
    private fun drain() { while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit }

    /** Types phone and the picture code (read off the picture, in lower case) and asks for an SMS code. */
    private fun sms(a: Activity, phone: String, kind: String): String {
        type(a, R.id.ed_phone, phone)
        // Redraws until the code has a letter, so the lowercased answer really differs in case
        // from the drawn code and the app has to accept it.
        while (CodeUtils.getInstance().code.none { it.isLetter() }) click(a, R.id.ivCode)
        type(a, R.id.ed_code1, CodeUtils.getInstance().code.lowercase())
        click(a, R.id.tv_get_code)
        // The button turns selected once the SMS request has gone through.
        waitFor("the SMS code") { a.findViewById<View>(R.id.tv_get_code).isSelected }
        // The server's code for this phone and kind; the caller types it into ed_code.
        return server.smsCode(phone, kind)!!
    }

    /** Fills the login form and waits until the wait dialog has come and gone. */
    private fun failLogin(login: LoginActivity, phone: String, password: String) {
        drain()
        type(login, R.id.ed_phone, phone)
        type(login, R.id.ed_pwd, password)
        click(login, R.id.bt_commit)
        // The spinner is added with commitAllowingStateLoss, which does not take effect at once,
        // so pending transactions are run here before looking it up.
        login.supportFragmentManager.executePendingTransactions()
        assertNotNull(waitDialog(login))
        waitFor("the wait dialog to close") { waitDialog(login) == null }
        // Nothing new is started and the form stays open: a refused login leaves the user on it.
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isFinishing)
    }

    private fun settings(): Pair<MainActivity, SetActivity> {
        val main = login()
        click(main, R.id.ll_center)
        idle()
        // Clears the intents queued so far, so next() picks up SetActivity.
        drain()
        click(main, R.id.iv_set)
        return main to next(main, SetActivity::class.java)
    }

    private fun commitPwd(sp: Activity, old: String, new: String, renew: String) {
        type(sp, R.id.ed_old, old); type(sp, R.id.ed_new, new); type(sp, R.id.ed_renew, renew)
        click(sp, R.id.bt_commit)
    }

    @Test
    fun phoneLoginStoresTheLoginAndOpensHome() {
        login()
        assertTrue(isLoggedIn())
        assertTrue(SPUtils.getInstance().getString(Constant.TOKEN).isNotEmpty())
        assertEquals("13800138000", AppConstant.instance.phone)
        // User id 1 is what the test server returns for this account.
        assertEquals("1", AppConstant.instance.user_id)
    }

    @Test
    fun loginChecksRunInOrderAndAWrongPasswordStays() {
        val login = launch(LoginActivity::class.java)
        // Ten digits, with the agreement not yet ticked.
        type(login, R.id.ed_phone, "1380013800")
        click(login, R.id.bt_commit)
        // The agreement check comes before the phone format check.
        assertEquals("请阅读用户协议和隐私政策", toast())
        click(login, R.id.tvArg)
        assertTrue(login.findViewById<View>(R.id.tvArg).isSelected)
        click(login, R.id.bt_commit)
        assertEquals("手机号码格式有误", toast())
        type(login, R.id.ed_phone, "13800138000")
        // Getting the same request object back afterwards shows that no request was built without
        // a password.
        val before = ApiClient.instance.requestParam
        click(login, R.id.bt_commit)
        assertSame(before, ApiClient.instance.requestParam)
        failLogin(login, "13800138000", "wrongpass")
        assertFalse(isLoggedIn())
    }

    @Test
    fun registeredAccountCanLogIn() {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.tv_register)
        val reg = next(login, RegisterActivity::class.java)
        type(reg, R.id.ed_code, sms(reg, "13900001111", "0"))
        type(reg, R.id.ed_pwd, "abcd1234")
        type(reg, R.id.ed_rpwd, "abcd1234")
        click(reg, R.id.bt_commit)
        waitFor("the register screen to close") { reg.isFinishing }
        login("13900001111", "abcd1234")
        assertEquals("13900001111", AppConstant.instance.phone)
    }

    @Test
    fun registerGatesTheSmsCodeAndChecksTheFormInOrder() {
        val reg = launch(RegisterActivity::class.java)
        val get = reg.findViewById<TextView>(R.id.tv_get_code)
        // A ten-digit phone with the right picture code.
        type(reg, R.id.ed_phone, "1390000111")
        type(reg, R.id.ed_code1, CodeUtils.getInstance().code)
        val before = ApiClient.instance.requestParam
        click(reg, R.id.tv_get_code)
        assertTrue(get.isSelected)
        // The click selects the button but builds no request.
        assertSame(before, ApiClient.instance.requestParam)
        type(reg, R.id.ed_phone, "13900001111")
        // Editing the phone clears the selection while no countdown is running.
        assertFalse(get.isSelected)
        type(reg, R.id.ed_code1, CodeUtils.getInstance().code + "x")
        click(reg, R.id.tv_get_code)
        assertEquals("验证码有误", toast())
        type(reg, R.id.ed_phone, "13800138000")
        type(reg, R.id.ed_code1, CodeUtils.getInstance().code)
        click(reg, R.id.tv_get_code)
        // 13800138000 is the account that already exists in these tests, so the server refuses it
        // and the button is released.
        waitFor("the server's refusal") { toast() == "该手机号已注册" }
        assertFalse(get.isSelected)

        type(reg, R.id.ed_phone, "1390000111")
        // From here the form checks are hit one at a time: phone, SMS code, matching passwords,
        // then length, where seven characters is too short.
        type(reg, R.id.ed_pwd, "abc1234")
        type(reg, R.id.ed_rpwd, "abc12345")
        click(reg, R.id.bt_commit)
        assertEquals("手机号错误", toast())
        type(reg, R.id.ed_phone, "13900001111")
        click(reg, R.id.bt_commit)
        assertEquals("请输入验证码", toast())
        type(reg, R.id.ed_code, "123456")
        click(reg, R.id.bt_commit)
        assertEquals("两次密码不一致", toast())
        type(reg, R.id.ed_rpwd, "abc1234")
        click(reg, R.id.bt_commit)
        assertEquals("密码长度不够", toast())

        val code = sms(reg, "13900001111", "0")
        // The countdown text replaces the label while the button is locked.
        assertTrue(get.text.endsWith("s后重新获取"))
        val sent = ApiClient.instance.requestParam
        click(reg, R.id.tv_get_code)
        // A click during the countdown sends nothing.
        assertSame(sent, ApiClient.instance.requestParam)
        // The button is still locked after 58 s and free after 61 s, so the countdown ends between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        assertTrue(get.isSelected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(get.isSelected)
        assertEquals("获取验证码", get.text.toString())
        // The server issued no second code for this phone.
        assertEquals(code, server.smsCode("13900001111", "0"))
    }

    @Test
    fun forgottenPasswordIsResetAndWorks() {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.tv_forget)
        val forget = next(login, ForgetPwdActivity::class.java)
        val code = sms(forget, "13800138000", "2")
        assertEquals("短信已发出", toast())
        // Unlike before the countdown, editing the phone now keeps the button locked.
        type(forget, R.id.ed_phone, "1380013800")
        type(forget, R.id.ed_phone, "13800138000")
        assertTrue("locked while counting down", forget.findViewById<View>(R.id.tv_get_code).isSelected)
        type(forget, R.id.ed_code, code)
        type(forget, R.id.ed_pwd, "newpass88")
        type(forget, R.id.ed_rpwd, "newpass88")
        click(forget, R.id.bt_commit)
        waitFor("the reset") { forget.isFinishing }
        assertEquals("找回成功", toast())
        // Ticks the agreement box first, then shows that the old password is refused.
        failLogin(login.also { click(it, R.id.tvArg) }, "13800138000", "12345678")
        login("13800138000", "newpass88")
    }

    @Test
    fun forgottenPasswordShowsServerRefusalAndShortPassword() {
        val forget = launch(ForgetPwdActivity::class.java)
        // This phone has no account, so the server refuses the SMS request.
        type(forget, R.id.ed_phone, "13900002222")
        type(forget, R.id.ed_code1, CodeUtils.getInstance().code)
        click(forget, R.id.tv_get_code)
        waitFor("the server's refusal") { toast() == "该手机号未注册" }
        // After the refusal the button is free again and no spinner is left.
        assertFalse(forget.findViewById<View>(R.id.tv_get_code).isSelected)
        assertNull(waitDialog(forget))
        type(forget, R.id.ed_code, "123456")
        type(forget, R.id.ed_pwd, "abc1234")
        type(forget, R.id.ed_rpwd, "abc1234")
        // A seven-character new password is rejected on the device, with no reply to wait for.
        click(forget, R.id.bt_commit)
        assertEquals("密码长度不够", toast())
    }

    @Test
    fun wechatLoginBindsAPhoneThenLogsStraightIn() {
        val denied = launch(WXEntryActivity::class.java, Intent())
        // A denied authorisation closes the entry screen and shows a failure toast.
        denied.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        assertTrue(denied.isFinishing)
        assertEquals("授权失败", toast())
        val login = launch(LoginActivity::class.java)
        click(login, R.id.tv_wx_login)
        idle()
        // Pressing the WeChat button opens no screen and leaves the login form open.
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isFinishing)

        val wx = launch(WXEntryActivity::class.java, Intent())
        wx.onResp(SendAuth.Resp().apply { code = "auth-1" })
        // The first authorisation with this code goes to the bind screen.
        val bind = next(wx, BindPhoneActivity::class.java)
        assertTrue(wx.isFinishing)
        assertEquals("绑定手机号", text(bind, R.id.tv_title))
        type(bind, R.id.ed_code, sms(bind, "13900003333", "1"))
        click(bind, R.id.bt_commit)
        next(bind, MainActivity::class.java)
        assertTrue(bind.isFinishing)
        assertTrue(isLoggedIn())
        assertEquals("13900003333", AppConstant.instance.phone)

        // Logs out locally without calling the server, then reuses the same auth code.
        SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, false)
        AppConstant.instance.phone = null
        drain()
        val again = launch(WXEntryActivity::class.java, Intent())
        again.onResp(SendAuth.Resp().apply { code = "auth-1" })
        // The now-bound account goes straight to MainActivity as user 2.
        next(again, MainActivity::class.java)
        assertTrue(isLoggedIn())
        assertEquals("13900003333", AppConstant.instance.phone)
        assertEquals("2", AppConstant.instance.user_id)
    }

    @Test
    fun bindPhoneGatesTheCodeAndShowsTheServersMessage() {
        val wx = launch(WXEntryActivity::class.java, Intent())
        wx.onResp(SendAuth.Resp().apply { code = "auth-2" })
        val bind = next(wx, BindPhoneActivity::class.java)
        type(bind, R.id.ed_phone, "13900004444")
        // A picture code of "?" can never match, because CodeUtils never draws that character.
        type(bind, R.id.ed_code1, "?")
        click(bind, R.id.tv_get_code)
        assertEquals("验证码有误", toast())
        type(bind, R.id.ed_code, "000000")
        click(bind, R.id.bt_commit)
        // The server rejects the SMS code, and its message is shown as a toast.
        waitFor("the server's refusal") { toast() == "验证码错误" }
        assertFalse(bind.isFinishing)
        assertFalse(isLoggedIn())
    }

    @Test
    fun settingsRowsOpenTheirScreensAndLogoutReturnsToTheForm() {
        val (main, set) = settings()
        assertEquals("设置", text(set, R.id.tv_title))
        click(set, R.id.rlYszc)
        // Each row starts its own screen; the started intents are read off the shadow without
        // launching them.
        val privacy = shadowOf(set).nextStartedActivity
        assertEquals(AboutMeActivity::class.java.name, privacy.component!!.className)
        // This is the same info id that the privacy-policy link on the login screen passes.
        assertEquals("1251", privacy.getStringExtra("info"))
        click(set, R.id.rl_set_pwd)
        assertEquals(SetPwdActivity::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)
        click(set, R.id.rl_logout)
        assertFalse(isLoggedIn())
        // Logout finishes both MainActivity and the settings screen and opens the login form
        // again.
        assertTrue(main.isFinishing)
        assertTrue(set.isFinishing)
        val login = next(set, LoginActivity::class.java)
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<View>(R.id.ed_phone).isShown)
    }

    @Test
    fun passwordChangeLogsOutAndOnlyTheNewPasswordWorks() {
        val (_, set) = settings()
        click(set, R.id.rl_set_pwd)
        val sp = next(set, SetPwdActivity::class.java)
        assertEquals("修改密码", text(sp, R.id.tv_title))
        commitPwd(sp, "12345678", "newpass99", "newpass99")
        // The success message is a SingleDialog, found by its tag "s" once its view exists.
        waitFor("the success dialog") { sp.supportFragmentManager.findFragmentByTag("s")?.view != null }
        val dialog = sp.supportFragmentManager.findFragmentByTag("s")!!.view!!
        assertEquals("修改密码成功了", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_cancel).visibility)
        // Confirming the dialog logs the user out and leads to the login screen.
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        assertFalse(isLoggedIn())
        assertTrue(sp.isFinishing)
        val login = next(sp, LoginActivity::class.java)
        click(login, R.id.tvArg)
        failLogin(login, "13800138000", "12345678")
        login("13800138000", "newpass99")
    }

    @Test
    fun passwordChangeChecksInOrderAndToastsTheServersMessage() {
        val (_, set) = settings()
        click(set, R.id.rl_set_pwd)
        val sp = next(set, SetPwdActivity::class.java)
        commitPwd(sp, "1234567", "short1", "short2")
        // A seven-character old password is refused on the device before any other check.
        assertEquals("密码输入错误", toast())
        commitPwd(sp, "12345678", "short1", "short2")
        assertEquals("两次密码不一致", toast())
        commitPwd(sp, "12345678", "short1", "short1")
        assertEquals("新密码长度不够", toast())
        commitPwd(sp, "wrongpass", "newpass99", "newpass99")
        // The well-formed change reaches the server, whose refusal becomes a toast. No success
        // dialog appears and the user stays logged in.
        waitFor("the server's refusal") { toast() == "原密码错误" }
        assertNull(sp.supportFragmentManager.findFragmentByTag("s"))
        assertTrue(isLoggedIn())
    }

    @Test
    fun agreementLinksOpenInfoPagesWithTitleAndUnescapedContent() {
        val login = launch(LoginActivity::class.java)
        // Destructuring a List<Any> uses its component1 to component4, which is why link needs the
        // cast to Int.
        for ((link, id, title, body) in listOf(
            listOf(R.id.tvArg1, "1247", "用户协议", "<p>欢迎使用本商城。注册即表示您同意本协议的全部条款。</p>"),
            listOf(R.id.tvArg2, "1251", "隐私政策", "<p>我们仅为完成订单和配送收集您的手机号与收货地址。</p>"))) {
            click(login, link as Int)
            val page = next(login, AboutMeActivity::class.java)
            assertEquals(id, page.intent.getStringExtra("info"))
            waitFor("the article") { text(page, R.id.tv_title) == title }
            // The web view receives the article body as raw HTML, not as escaped text.
            assertEquals(body, shadowOf(page.findViewById<WebView>(R.id.web_content)).lastLoadDataWithBaseURL.data)
        }
    }

    @Test
    fun agreementPageIsRegisteredAndLoadsItsPage() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, StandardWebviewActivity::class.java)
        // Resolving the intent shows that the activity is declared in the manifest.
        assertNotNull(app.packageManager.resolveActivity(intent, 0))
        val page = launch(StandardWebviewActivity::class.java, intent)
        assertEquals("一号库用户协议", text(page, R.id.tv_title))
        assertEquals("http://api.shop.example/agreement.html", shadowOf(page.findViewById<WebView>(R.id.web_content)).lastLoadedUrl)
    }
}
