/*
 * Common base for fragments. It creates an empty params map and registers the fragment with
 * FragmentUtils on create, reports it as running on resume and whenever it is shown again, and
 * stops that on destroy. A host can attach a RefreshListener to receive whole-view or single-item
 * refresh calls.
 */
package com.ixleza.onedeport.core

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.gyf.barlibrary.ImmersionBar
import com.ixleza.onedeport.util.FragmentUtils

open class BaseFragment : Fragment() {

    var mImmersionBar: ImmersionBar? = null
    var params: HashMap<String, String>? = null

    val VIS = View.VISIBLE
    val GON = View.GONE
    val t = true
    val f = false

    //刷新接口
    var refreshListener: RefreshListener? = null


    //初始化UI方法
    open fun initView() {}

    //初始化数据请求
    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        params = HashMap()
        FragmentUtils.AddFragment(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        FragmentUtils.AddRunningFragment(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        FragmentUtils.StopRunningFragment(this)
    }

    //Fragment在Activity中的隐藏和显示
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            // Showing a hidden fragment with show() triggers no onResume, so this is the only
            // place that reports it as running again.
            FragmentUtils.AddRunningFragment(this)
        }
    }

    // The support library's Fragment has no requireView; the view exists from onCreateView on.
    fun requireView(): View = view!!

    //添加刷新接口
    fun addRefreshListener(refreshListener: RefreshListener) {
        this.refreshListener = refreshListener
    }

    /**
     * 接口
     */
    interface RefreshListener {
        fun OnRefresh(view: View)

        fun OnItemRefresh(index: Int)

    }

}
