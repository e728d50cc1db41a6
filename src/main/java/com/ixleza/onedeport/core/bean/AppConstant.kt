/*
 * Process-wide state: the lazily created instance holds user fields, and the companion holds the
 * cart list, total amount and recharge flag that every screen shares.
 */
package com.ixleza.onedeport.core.bean

class AppConstant {


    var user_id: String? = null //用户ID
    var name: String? = null
    var nickname: String? = null
    var phone: String? = null
    var user_money: String? = null
    var email: String? = null
    var token: String? = null
    var head_pic: String? = null
    var MainIndex = 0

    companion object {
        var list_cart = ArrayList<Goods>()
        val instance: AppConstant by lazy {
            AppConstant()
        }
        var totalMoney: String? = null//总共多少钱
        var isRecharge = false//是否是充值
    }
}
