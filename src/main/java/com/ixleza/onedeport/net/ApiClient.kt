/*
 * Sends POST requests to the shop backend through xUtils: a caller picks one of the relative path
 * constants, passes form fields in a HashMap and gets the raw response string through a
 * CommonCallback. Each request method joins BASE_URL with the path and wraps it in
 * MyRequestParams. It then copies the map into the body and posts it. The token variants first put
 * the stored login token into the map under the key "token", and one of them also attaches files.
 * Callers usually share the lazily built instance, so the requestParam field is shared by every
 * request made through it.
 */
package com.ixleza.onedeport.net

import android.content.Context
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.util.SPUtils
import java.io.File
import org.xutils.common.Callback
import org.xutils.x

/**
 * Holds no per-request state except requestParam; the constructor's context is not kept as a
 * property.
 */
class ApiClient(context: Context) {

    /**
     * Every path constant is relative and appended to this base, so it must keep its trailing
     * slash and the paths must not start with one. The system property onedeport.api.url
     * points it at another server.
     */
    private val BASE_URL = System.getProperty("onedeport.api.url", "https://api.shop.example/")


    /**
     * Replaced by every request method before posting, so it refers to the params of the most
     * recently started request. It is null until the first call.
     */
    var requestParam: MyRequestParams? = null

    companion object {
        /**
         * Created once, on first access, from the application context. Kotlin's default lazy mode
         * synchronizes that first access, so concurrent first callers get the same client.
         */
        val instance: ApiClient by lazy { ApiClient(MyApplication.instance().applicationContext) }

        /**
         * app首页
         */
        val APP_INDEX = "index.php/App/ApiIndex/index"

        /**
         * 隐私政策
         */
        val YINSIZHENGCE = "index.php/App/ApiUser/article_info"

        /**
         * 登录
         */
        val LOGIN = "index.php/App/ApiUser/do_login"

        /**
         * 注册
         */
        val REGISTER = "index.php/App/ApiUser/reg"

        /**
         * 退出登录
         */
        val LOGOUT = "index.php/App/ApiUser/logout"

        /**
         * 个人信息
         */
        val INFO = "index.php/App/ApiUser/userinfo"

        /**
         * 获取验证码
         */
        val GET_CODE = "index.php/Api/Index/smsCode"

        /**
         * 第三方登录
         */
        val OTHER_LOGIN = "index.php/App/ApiUser/thirdparty_login"

        /**
         * 获取微信绑定的验证码
         */
        val WX_GET_CODE = "index.php/App/code/wx_bind"

        /**
         * 微信绑定手机号
         */
        val WX_BIND_PHONE = "index.php/App/ApiUser/wx_bind"

        /**
         * 发送验证码
         */
        val SEND_CODE = "index.php/App/ApiUser/send_validate_code"

        /**
         * 获取忘记密码的验证码
         */
        val GET_CODE_FORGET = "index.php/App/code/send_code_forget"

        /**
         * 修改用户信息
         */
        val SET_MAIN_INFO = "index.php/App/ApiUser/update_userinfo"

        /**
         * 忘记密码
         */
        val FORGET_PWD = "index.php/App/ApiUser/set_pwd"

        /**
         * 绑定手机
         */
        val BIND_PHONE = "index.php/App/ApiUser/update_email_mobile"

        /**
         * 修改密码
         */
        val UPDATE_PWD = "index.php/App/ApiUser/update_pwd"

        /**
         * APP发现内容信息
         */
        val APP_INFO = "index.php/App/ApiUser/article_info"

        /**
         * Uses the same ApiUser controller as the article_info paths above, with a different
         * action.
         */
        val APP_QUESTION = "index.php/App/ApiUser/article_error"

        /**
         * 充值金额列表
         */
        val MONEY_LIST = "index.php/App/ApiUser/list_recharge"

        /**
         * 添加地址
         */
        val ADDRESS_ADD = "index.php/App/ApiUser/add_address"

        /**
         * 获取默认地址
         */
        val GTE_ADDRESS_DEFAULT = "index.php/App/ApiUser/get_default_address"

        /**
         * 订单列表
         */
        val LIST_ORDER = "index.php/App/ApiUser/order_list"

        /**
         * 订单详情
         */
        val DETAIL_ORDER = "index.php/App/ApiUser/order_detail"

        /**
         * 地址管理
         */
        val ADDRESS_MANAGE = "index.php/App/ApiUser/address_list"
        /**
         * 设置默认地址
         */
        val ADDRESS_DEFAULT = "index.php/App/ApiUser/set_default"

        /**
         * 编辑地址
         */
        val ADDRESS_EDIT = "index.php/App/ApiUser/edit_address"

        /**
         * 删除地址
         */
        val ADDRESS_DELETE = "index.php/App/ApiUser/del_address"

        /**
         * 分类列表
         */
        val CLASSIFY_LIST = "index.php/App/ApiGoods/categoryList"
        /**
         * 主页
         */
        val MAIN_INFO = "index.php/App/ApiUser/index"

        /**
         * 二级分类搜索列表
         */
        val CLASSIFY_LIST_SEARCH = "index.php/App/ApiGoods/get_cat_goods"

        /**
         * 判断购物车配送
         */
        val IS_DISTANCE = "index.php/App/ApiUser/PS_juli"

        /**
         * 充值提交
         */
        val RECHARGE = "index.php/App/ApiCart/add_recharge"

        /**
         * 获取选择配送的距离
         */
        val GET_DISTANCE = "index.php/App/ApiUser/PS_dainpu"

        /**
         * 商品详情
         */
        val GOODS_INFO = "index.php/App/ApiGoods/goodsInfo"

        /**
         * 获取配送时间
         */
        val GET_SEND_TIME = "index.php/App/ApiCart/get_ps_time"

        /**
         * 加入购物车
         */
        val CART_INTO = "index.php/App/ApiCart/add_cart"
        /**
         * 购物车列表
         */
        val CART_ALL = "index.php/App/ApiCart/cart_list"
        /**
         * 购物车加减
         */
        val CART_OP = "index.php/App/ApiCart/update_goods_num"
        /**
         * 删除购物车
         */
        val CART_DELETE = "index.php/App/ApiCart/del_cart"
        /**
         * 提交订单
         */
        val COMMIT_ORDER = "index.php/App/ApiCart/add_order/act/add_order"
        /**
         * 确认订单
         */
        val SURE_ORDER = "index.php/App/ApiCart/confirm_order"
        /**
         * 订单支付
         */
        val PAY_ORDER = "index.php/App/Alipays/order_pay"
        /**
         * 搜索
         */
        val SEARCH = "index.php/App/ApiGoods/search"


    }


    /**
     * Posts the fields without adding a token, for calls such as LOGIN or GET_CODE that are made
     * before a token exists. The map is read and not changed.
     */
    fun RequestUrl(url: String, param: HashMap<String, String>, callbask: Callback.CommonCallback<String>) {
        // Plain concatenation with no separator added, so the base must end with a slash and the
        // path must not start with one. For example, the default base plus LOGIN gives the base
        // followed directly by index.php/App/ApiUser/do_login.
        requestParam = MyRequestParams(BASE_URL + url)
        requestParam!!.addStringParams(param)
        // Returns at once. xUtils later reports the result through callbask's onSuccess or
        // onError, followed by onFinished.
        x.http().post(requestParam, callbask)
    }

    /**
     * Same as RequestUrl, except that the stored login token is sent with the fields.
     */
    fun RequestTokenUrl(url: String, param: HashMap<String, String>, callbask: Callback.CommonCallback<String>) {
        requestParam = MyRequestParams(BASE_URL + url)
        // Writes into the caller's map and replaces any token entry it already had. A map reused
        // for a later request therefore still carries this token.
        param["token"] = SPUtils.getInstance().getString(Constant.TOKEN)
        requestParam!!.addStringParams(param)
        x.http().post(requestParam, callbask)
    }

    /**
     * Adds file uploads on top of the token request. String fields and files go into the same
     * request body.
     */
    fun RequestTokenUrl(url: String, param: HashMap<String, String>, file: HashMap<String, File>, callbask: Callback.CommonCallback<String>) {
        requestParam = MyRequestParams(BASE_URL + url)
        param["token"] = SPUtils.getInstance().getString(Constant.TOKEN)
        requestParam!!.addStringParams(param)
        // A non-empty file map switches the body to multipart. An empty or null map leaves an
        // ordinary form post.
        requestParam!!.addFileParams(file)
        x.http().post(requestParam, callbask)
    }

}
