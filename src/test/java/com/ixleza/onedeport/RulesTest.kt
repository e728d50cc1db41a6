/*
 * Tests the app's helper rules under Robolectric, so Android classes such as shared preferences,
 * bitmaps and GridView work on the JVM. Each test feeds one helper fixed input and asserts what
 * comes back. No test depends on another, because Robolectric gives each test a fresh application.
 */
package com.ixleza.onedeport

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.DateHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.util.CodeUtils
import com.ixleza.onedeport.util.PayResult
import com.ixleza.onedeport.util.SPUtils
import com.ixleza.onedeport.util.StringUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun isSuccessOnlyForCodeOne() {
        assertTrue(JSONHelper.IsSuccess("""{"code":1,"msg":"ok"}"""))
        // A code sent as the string "1" passes too, so the check does not depend on the JSON
        // number type.
        assertTrue(JSONHelper.IsSuccess("""{"code":"1"}"""))
        assertFalse(JSONHelper.IsSuccess("""{"code":0,"msg":"no"}"""))
        assertFalse(JSONHelper.IsSuccess("""{"msg":"no code"}"""))
        // A body that is not JSON, such as an error page, must give false rather than throw.
        assertFalse(JSONHelper.IsSuccess("<html>502</html>"))
        assertFalse(JSONHelper.IsSuccess(null))
    }

    @Test
    fun payResultReadsTheStatus() {
        // The status is read from the braces after resultStatus= wherever that field sits, as the
        // second case with it in the middle shows; null input leaves it null.
        assertEquals("9000", PayResult("resultStatus={9000};memo={};result={a=b;c}").resultStatus)
        assertEquals("6001", PayResult("memo={用户取消};resultStatus={6001};result={}").resultStatus)
        assertNull(PayResult(null).resultStatus)
    }

    @Test
    fun preferencesDefaultAndKeepValues() {
        val sp = SPUtils.getInstance()
        // Unset keys read as an empty string and false, which holds only because each Robolectric
        // test starts with empty preferences.
        assertEquals("", sp.getString(Constant.TOKEN))
        assertFalse(sp.getBoolean(Constant.IS_LOGIN))
        sp.putString(Constant.TOKEN, "abc")
        sp.putBoolean(Constant.IS_LOGIN, true)
        assertEquals("abc", sp.getString(Constant.TOKEN))
        assertTrue(sp.getBoolean(Constant.IS_LOGIN))
    }

    @Test
    fun pictureCodeIsRedrawnEachTime() {
        val codes = CodeUtils.getInstance()
        val bitmap = codes.createBitmap()
        val first = codes.code
        // The code is read after createBitmap, which the test expects to draw a new four-character
        // code on each call.
        assertEquals(4, first.length)
        assertTrue(bitmap.width > 0 && bitmap.height > 0)
        // Only one of five redraws needs to differ, so a code that repeats by chance does not fail
        // the test.
        val drawn = (1..5).map { codes.createBitmap(); codes.code }
        assertTrue(drawn.any { it != first })
    }

    @Test
    fun md5IsLowercaseHexPadded() {
        // Both digests are 32 lowercase hex digits; the empty string must still hash rather than
        // give null or an empty result.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", StringUtil.toMD5("123456"))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtil.toMD5(""))
    }

    @Test
    fun otherDaysCountBackFromToday() {
        val format = SimpleDateFormat("yyyy-MM-dd")
        val day = Calendar.getInstance()
        // Dates come back as yyyy-MM-dd, newest first: index 0 is today and index 1 is yesterday,
        // which is why the loop steps the calendar back one day per entry.
        val days = DateHelper.getOtherDays(3)
        assertEquals(3, days.size)
        days.forEach {
            assertEquals(format.format(day.time), it)
            day.add(Calendar.DAY_OF_YEAR, -1)
        }
        assertTrue(DateHelper.getOtherDays(0).isEmpty())
    }

    @Test
    fun gridHeightCountsRowsNotItems() {
        val context = RuntimeEnvironment.getApplication()
        val grid = GridView(context).apply { numColumns = 2; verticalSpacing = 10; layoutParams = ViewGroup.LayoutParams(200, 0) }
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = 5
            override fun getItem(i: Int) = i
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, v: View?, parent: ViewGroup?) = View(context).apply { minimumHeight = 100 }
        }
        // The grid is measured first at an exact 200 px width with no height limit, as a laid-out
        // grid would be, before the helper reads it.
        grid.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        AppHelper.setListViewHeightBasedOnChildren(grid)
        // Five items in two columns make three rows: three rows of 100 px plus two 10 px gaps
        // between them gives 320.
        assertEquals(3 * 100 + 2 * 10, grid.layoutParams.height)
    }
}
