/*
 * Application-wide setup. The init block installs classic SmartRefreshLayout headers and footers
 * as defaults before any layout exists. onCreate stores the instance, registers the WeChat API,
 * and starts the Baidu map SDK and xUtils, which GlideImageLoader's image loading needs.
 */
package com.ixleza.onedeport.core

import android.app.Application
import android.content.Context
import android.os.StrictMode

import com.baidu.mapapi.SDKInitializer
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.xutils.x

class MyApplication : Application() {
    private val APP_ID: String = "YOUR_WECHAT_APP_ID"

    companion object {
        private var myApplication: Application? = null
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var iwxapi: IWXAPI//微信支付ＡＰＩ

        fun instance(): Application {
            // Throws NullPointerException if called before onCreate has stored the instance.
            return myApplication!!
        }

    }

    //创建 刷新组件
    init {
        //设置全局默认配置（优先级最低，会被其他设置覆盖）
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(object : DefaultRefreshHeaderCreator {
            override fun createRefreshHeader(context: Context, layout: RefreshLayout): ClassicsHeader {
                return ClassicsHeader(context)
            }
        })
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            ClassicsFooter(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        myApplication = this

        //微信支付注册
        iwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        iwxapi.registerApp(APP_ID)

        SDKInitializer.initialize(this);
        x.Ext.init(this)//初始化
        x.Ext.setDebug(false)

        //使用空的虚拟机策略，放宽 file:// Uri 的限制
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

}
