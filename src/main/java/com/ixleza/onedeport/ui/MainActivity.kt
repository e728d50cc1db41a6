/*
 * Hosts four tab fragments in one container and switches between them with hide/show, so each
 * fragment keeps its state after it has been shown once. Only the first fragment is added at
 * startup, and the others are added the first time they are shown. The last and next fields track
 * the visible index and the target index; tab taps, the fragments' refresh listeners and onResume
 * all go through the same switch-and-highlight sequence.
 */
package com.ixleza.onedeport.ui

import android.Manifest
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.View
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.BaseFragment
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.ui.fragment.CartFragment
import com.ixleza.onedeport.ui.fragment.CenterFragment
import com.ixleza.onedeport.ui.fragment.ClassifyFragment
import com.ixleza.onedeport.ui.fragment.IndexFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), View.OnClickListener {

    var indexIntent: Int = 0
    // last is the index of the visible fragment, and next is the requested one; both index into
    // the fragment array, so they must stay within 0..3.
    var last: Int = 0
    var next: Int = 0

    var indexFragment = IndexFragment()
    var classifyFragment = ClassifyFragment()
    var cartFragment = CartFragment()
    var centerFragment = CenterFragment()

    // This array stays empty until initData fills it, so any switch before then would throw.
    var fragment = arrayOf<Fragment>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        initData()

        requestPermission(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.READ_PHONE_STATE
                , Manifest.permission.RECORD_AUDIO
                , Manifest.permission.CAMERA
            ))
    }

    override fun onResume() {
        super.onResume()
        indexIntent = intent.getIntExtra("index", 0)
        // Another screen can ask for the third tab by setting the main index to 2; it is reset to
        // 0 right away so the switch happens on only one resume.
        if (AppConstant.instance.MainIndex == 2) {
            upFragment(2)
            AppConstant.instance.MainIndex = 0
        }
    }

    override fun initView() {
        ll_table.setOnClickListener(this)
        ll_class.setOnClickListener(this)
        ll_msg.setOnClickListener(this)
        ll_center.setOnClickListener(this)
    }

    override fun initData() {

        fragment = arrayOf<Fragment>(indexFragment, classifyFragment, cartFragment, centerFragment)
        // Only the first fragment is added here; the highlight set below matches this starting tab
        // without calling upButton.
        supportFragmentManager.beginTransaction().add(R.id.rl_space, fragment[0]).commit()

        iv_table.isSelected = true
        tv_table.isSelected = true

        indexFragment.addRefreshListener(object : BaseFragment.RefreshListener {
            override fun OnRefresh(v: View) {
                when (v.id) {
                    R.id.iv_right -> upFragment(2)
                }
            }

            // setIndex runs before the switch so the classify tab has the index even on its first
            // display; upButton and upTitle run only when the fragment is already initialized.
            override fun OnItemRefresh(index: Int) {
                classifyFragment.index = index
                upFragment(1)
                if (classifyFragment.isInit) {
                    classifyFragment.upButton(index)
                    classifyFragment.upTitle(index)
                }
            }
        })

        cartFragment.addRefreshListener(object : BaseFragment.RefreshListener {
            override fun OnRefresh(v: View) {
                when (v.id) {
                    R.id.tv_qugg -> upFragment(1)
                }
            }

            override fun OnItemRefresh(index: Int) {

            }
        })

        AppHelper.UpMineInfo()
    }

    override fun onClick(v: View?) {

        // A click from any other view leaves next unchanged, so last == next and the click does
        // nothing.
        when (v?.id) {
            R.id.ll_table -> next = 0
            R.id.ll_class -> next = 1
            R.id.ll_msg -> next = 2
            R.id.ll_center -> next = 3
        }

        if (last != next) {
            // Hiding instead of removing keeps the fragment's views alive; for example, going from
            // tab 0 to tab 3 the first time hides fragment 0, then adds and shows fragment 3.
            val transaction = supportFragmentManager.beginTransaction().hide(fragment[last])
            if (!fragment[next].isAdded()) {
                transaction.add(R.id.rl_space, fragment[next])
            }
            transaction.show(fragment[next]).commit()
            upButton(next)
        }
        last = next
    }

    // Clears every tab's icon and label, then selects the pair for the given index; an index
    // outside 0..3 leaves every tab unselected.
    fun upButton(index: Int) {
        if (iv_table.isSelected)
            iv_table.isSelected = false
        tv_table.isSelected = false
        if (iv_class.isSelected)
            iv_class.isSelected = false
        tv_class.isSelected = false
        if (iv_msg.isSelected)
            iv_msg.isSelected = false
        tv_msg.isSelected = false
        if (iv_center.isSelected)
            iv_center.isSelected = false
        tv_center.isSelected = false

        if (index == 0) {
            iv_table.isSelected = true
            tv_table.isSelected = true
        }
        if (index == 1) {
            iv_class.isSelected = true
            tv_class.isSelected = true
        }
        if (index == 2) {
            iv_msg.isSelected = true
            tv_msg.isSelected = true
        }
        if (index == 3) {
            iv_center.isSelected = true
            tv_center.isSelected = true
        }
    }

    // Does the same work as onClick for a tab index passed in by code; an index outside 0..3
    // throws when it is used on the fragment array.
    fun upFragment(index: Int) {
        next = index
        if (last != next) {
            val transaction = supportFragmentManager.beginTransaction().hide(fragment[last])
            if (!fragment[next].isAdded()) {
                transaction.add(R.id.rl_space, fragment[next])
            }
            transaction.show(fragment[next]).commit()
            upButton(next)
        }
        last = next
    }

    // Converts sp to pixels using the display's font scale and truncates the result; for example,
    // 14 sp at a scaled density of 2.0 gives 28 px.
    protected fun sp2px(spVal: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spVal.toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
    }
}
