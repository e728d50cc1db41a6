/*
 * Static helpers for an Activity's window, for sizing views, and for one network refresh. setFull
 * makes the system bars translucent. getTitleHigh reads the status bar height, and setTitleHighLin
 * and setTitleHighRel apply it as a top margin so content sits below that bar. The list-sizing
 * helpers measure child views and write a fixed pixel height into the layout params. dp2px and
 * sp2px convert through the application's display metrics, and UpMineInfo stores a fetched balance
 * in AppConstant.instance.user_money when its request calls back.
 */
package com.ixleza.onedeport.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import java.util.HashMap
import org.json.JSONObject

class AppHelper {
    companion object {
        /**
         * 设置全屏，修改状态栏颜色
         *
         * @param context
         */
        @SuppressLint("NewApi")
        fun setFull(context: Activity) {
            // 透明状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // statusBarColor exists only from API 21. So this branch keeps only the navigation
                // bar translucent and paints the status bar transparent, while the KitKat branch
                // sets both translucent flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 导航栏透明化，状态栏颜色设为透明
                    val window = context.window
                    val attributes = window.attributes
                    val flagTranslucentNavigation = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    attributes.flags = attributes.flags or flagTranslucentNavigation
                    // The flags change only a copy of the attributes, so they must be assigned
                    // back to the window to take effect.
                    window.attributes = attributes
                    context.window.statusBarColor = Color.TRANSPARENT

                } else {
                    // 4.4
                    val window = context.window
                    val attributes = window.attributes
                    val bits =
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    attributes.flags = attributes.flags or bits
                    window.attributes = attributes
                }
            }
        }

        fun setTitleHighLin(context: Activity, view: View) {
            // The new params copy the old width and height, but the left, right and bottom margins
            // become 0. A parent reads params of its own type, so this suits views inside a
            // LinearLayout.
            val params = LinearLayout.LayoutParams(view.layoutParams)
            params.setMargins(0, getTitleHigh(context), 0, 0)
            view.layoutParams = params
        }


        /**
         * Returns the declared layout height, not a measured one, so it can be MATCH_PARENT (-1)
         * or WRAP_CONTENT (-2) rather than pixels.
         */
        fun getViewHeight(view: View): Int {
            return view.layoutParams.height
        }

        fun getViewHeightLayout(view: View): Int {
            return view.layoutParams.height
        }


        /**
         * Same as setTitleHighLin, but for views whose parent is a RelativeLayout.
         */
        fun setTitleHighRel(context: Activity, view: View) {
            val params = RelativeLayout.LayoutParams(view.layoutParams)
            params.setMargins(0, getTitleHigh(context), 0, 0)
            view.layoutParams = params
        }

        /**
         * getIdentifier returns 0 when the platform has no status_bar_height dimen, and the height
         * is then 0.
         */
        fun getTitleHigh(context: Activity): Int {
            val resourceId: Int =
                context.getResources().getIdentifier("status_bar_height", "dimen", "android")
            val result = if (resourceId > 0) {
                context.getResources().getDimensionPixelSize(resourceId)
            } else 0
            return result
        }

        fun setListViewHeightBasedOnChildren(listView: GridView) {
            // 获取GridView对应的Adapter
            val listAdapter = listView.adapter ?: // pre-condition
            return

            var totalHeight = 0
            // One item a row, the first of each: a row is as tall as its first item.
            val columns = maxOf(listView.numColumns, 1)
            val rows = (listAdapter.count + columns - 1) / columns
            // The loop visits the first index of each row, so 5 items in 2 columns visits 0, 2 and
            // 4. Each view is built fresh and measured with unspecified size.
            for (i in 0 until listAdapter.count step columns) {
                // listAdapter.getCount()返回数据项的数目
                val listItem = listAdapter.getView(i, null, listView)
                // 计算子项View 的宽高
                listItem.measure(0, 0)
                // 统计所有子项的总高度
                totalHeight += listItem.measuredHeight
            }

            val params = listView.layoutParams
            // Spacing is counted only between rows, hence rows - 1. With 3 rows of 100px and 10px
            // spacing this gives 320px; 5 items in 2 columns make 3 rows.
            params.height = totalHeight + (listView.verticalSpacing * (rows - 1))
            // listView.verticalSpacing获取子项间的垂直间距
            // params.height最后得到整个GridView完整显示需要的高度
            listView.layoutParams = params
        }

        /**
         * The conversion uses the application's metrics and truncates the result. For example,
         * 10dp at density 2.625 gives 26.25, which becomes 26px.
         */
        fun dp2px(dpVal: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpVal.toFloat(), MyApplication.instance().getResources().getDisplayMetrics()
            ).toInt()
        }

        /**
         * Unlike dp2px, the result also scales with the user's font size setting.
         */
        fun sp2px(spVal: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spVal.toFloat(), MyApplication.instance().getResources().getDisplayMetrics()
            ).toInt()
        }


        /**
         * 设置listview的高度：子项高度乘以子项个数
         *
         * @param listView
         * @param itemview
         * @param index
         */
        fun setListViewHeight(listView: View, itemview: View, index: Int) {
            // Every row is taken to be as tall as this one item. For example, a 48px item with
            // index 5 sets 240px, and index 0 sets 0.
            itemview.measure(0, 0)
            val params = listView.layoutParams
            params.height = itemview.measuredHeight * index
            listView.layoutParams = params
        }

        /**
         * 更新用户数据
         */
        fun UpMineInfo(){
            val map = HashMap<String, String>()
            // The request sends an empty parameter map and returns through the callback. Only
            // onSuccess is handled here.
            ApiClient.instance.RequestTokenUrl(ApiClient.MAIN_INFO, map, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        // org.json throws a JSONException if data or userinfo is missing, and
                        // nothing here catches it.
                        val dataOb = JSONObject(result).getJSONObject("data").getJSONObject("userinfo")
                        // Overwrites the balance held by the shared AppConstant instance, as the
                        // string the server sent.
                        AppConstant.instance.user_money = dataOb.getString("user_money")
                    }
                }
            })
        }
    }

}
