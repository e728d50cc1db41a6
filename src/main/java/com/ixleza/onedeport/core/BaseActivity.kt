/*
 * Common base for the app's activities. onCreate sets a dark-font status bar through ImmersionBar,
 * creates an empty params map and registers the activity with ActivityUtils. ActivityUtils is told
 * again on every resume and on destroy, so subclasses overriding these methods must call super.
 */
package com.ixleza.onedeport.core

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.gyf.barlibrary.ImmersionBar
import com.ixleza.onedeport.util.ActivityUtils
import com.ixleza.onedeport.util.DialogFragmentHelper

open class BaseActivity : AppCompatActivity() {

    var mImmersionBar: ImmersionBar? = null
    var params: HashMap<String, String>? = null
    val VIS = View.VISIBLE
    val GON = View.GONE
    val t = true
    val f = false

    //初始化UI方法
    open fun initView() {}

    //初始化数据请求
    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mImmersionBar = ImmersionBar.with(this).statusBarDarkFont(t).keyboardEnable(f)
        mImmersionBar!!.init()
        params = HashMap()
        ActivityUtils.AddActivity(this)
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.AddRunningActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // mImmersionBar is only assigned in onCreate, so this relies on super.onCreate having run
        // first.
        mImmersionBar!!.destroy()
        ActivityUtils.RemoveActivity(this)
    }

    fun showWaitDialog() {
        DialogFragmentHelper.showWaitDialog(supportFragmentManager)
    }

    fun dismissWaitDialog() {
        DialogFragmentHelper.dismissWaitDialog()
    }


    fun requestPermission(permission: Array<String>) {
        // The user's answer arrives in onRequestPermissionsResult with request code 400.
        ActivityCompat.requestPermissions(this, permission, 400)
    }

    fun String2Int(str: String): Int {
        // Throws NumberFormatException for non-numeric text; "42" gives 42.
        return Integer.parseInt(str)
    }

}
