package com.ixleza.onedeport.core.bean

import java.util.ArrayList

class Goods {
    var name:String? = null // 商品名
    var price:String? = null // 商品价格
    var time:String? = null // 时间
    var spec:String? = null // 重量
    var fales_price:String? = null // 商品原价
    var image:String? = null // 商品图片地址
    var id:String? = null // 购物车商品id
    var parent_id:String? = null // 父级id为0
    var sort_order:String? = null// 商品品牌id
    /**
     * Stock values are 0 for in stock and 1 for out of stock; any other value hides the item.
     */
    var state:String? = null // 运费，优惠，其他，库存情况（0.有货，1.无货，否则不展示此项）
    var address:String? = null // 地址
    var phone:String? = null // 电话
    var state_t:String? = null // 任务状态
    var number:String? = null // 订单号
    var default:Boolean = false // 是否默认
    var orderId:String? = null
    var orderSn:String? = null

    /**
     * Never null; starts empty so nested goods can be added directly.
     */
    var goods:ArrayList<Goods> = ArrayList()

    var moeny:String? = null
    var select:String? = null // 是否选中
}
