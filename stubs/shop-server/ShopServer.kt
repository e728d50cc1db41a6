// Stands in for the shop server behind ApiClient: answers the app's paths from in-memory state seeded from seed.json.
package com.ixleza.onedeport.shopserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ShopServer(private val wantedPort: Int = 0) {
    private class NoUser : Exception()
    private class User(val id: Int, var mobile: String, var password: String, var nickname: String, var sex: String, var headPic: String, var money: BigDecimal, var openid: String? = null)
    private class Line(val id: Int, val user: Int, val goods: JSONObject, val spec: JSONObject, var num: Int, var selected: Int = 1)
    private class Address(val id: Int, val user: Int) { var consignee = ""; var mobile = ""; var pcd = listOf<String>(); var detail = ""; var isDefault = 0 }
    private class Order(val id: Int, val sn: String, val user: Int, val lines: List<Line>, val total: BigDecimal, val consignee: String, val mobile: String,
                        val address: String, val postTime: String, var payCode: String, val note: String, val addTime: String, var status: String = "WAITPAY")
    private class Change(val user: Int, val desc: String, val time: String, val amount: BigDecimal)
    private class Recharge(val sn: String, val user: Int, val amount: BigDecimal)

    private lateinit var http: HttpServer
    private lateinit var seed: JSONObject
    private var next = 1000
    private var wxPending: String? = null
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val codes = HashMap<Pair<String, String>, String>()
    private val cart = ArrayList<Line>()
    private val buyNow = HashMap<Int, Line>()
    private val addresses = ArrayList<Address>()
    private val orders = ArrayList<Order>()
    private val changes = ArrayList<Change>()
    private val recharges = ArrayList<Recharge>()
    private val uploads = HashMap<String, ByteArray>()
    private val random = Random()
    private val mob = Regex("1\\d{10}")
    private val statusDesc = mapOf("WAITPAY" to "待付款", "WAITSEND" to "待发货", "WAITRECEIVE" to "待收货", "FINISH" to "已完成")
    private val payNames = mapOf("1" to "支付宝", "2" to "微信支付", "3" to "余额支付")

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init { reset() }

    fun start(): ShopServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", wantedPort), 0)
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    @Synchronized fun smsCode(mobile: String, type: String): String? = codes[mobile to type]

    @Synchronized fun reset() {
        seed = JSONObject(ShopServer::class.java.getResourceAsStream("/seed.json")!!.readBytes().toString(Charsets.UTF_8))
        users.clear(); tokens.clear(); codes.clear(); cart.clear(); buyNow.clear(); addresses.clear()
        orders.clear(); changes.clear(); recharges.clear(); uploads.clear(); wxPending = null; next = 1000
        list(seed.getJSONArray("users")).forEach {
            users += User(it.getInt("user_id"), it.getString("mobile"), it.getString("password"), it.getString("nickname"), it.getString("sex"), it.getString("head_pic"), BigDecimal(it.getString("user_money")))
        }
        list(seed.getJSONArray("orders")).forEach {
            val g = goods(it.getString("goods_id"))!!
            val l = Line(it.getInt("order_id") * 10, it.getInt("user_id"), g, list(g.getJSONArray("filter_spec")).first { s -> s.getString("item_id") == it.getString("spec") }, it.getInt("num"))
            orders += Order(it.getInt("order_id"), it.getString("order_sn"), l.user, listOf(l), BigDecimal(total(listOf(l))), it.getString("consignee"), it.getString("mobile"),
                it.getString("address"), it.getString("post_time"), it.getString("pay_code"), it.getString("note"), it.getString("add_time"), it.getString("status"))
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        try {
            if (path.startsWith("img/")) {
                val name = path.removePrefix("img/")
                send(ex, if (name.endsWith(".jpg") || name.endsWith(".jpeg")) "image/jpeg" else "image/png", synchronized(this) { uploads[name] } ?: placeholder)
            } else {
                val (fields, files) = parse(ex)
                val reply = synchronized(this) { try { route(path.removePrefix("index.php/"), fields, files) } catch (e: NoUser) { fail("请先登录", -1) } }
                if (reply == null) ex.sendResponseHeaders(404, -1) else send(ex, "application/json;charset=utf-8", reply.toString().toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ex.sendResponseHeaders(500, -1)
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun parse(ex: HttpExchange): Pair<Map<String, String>, Map<String, Pair<String, ByteArray>>> {
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val fields = HashMap<String, String>()
        val files = HashMap<String, Pair<String, ByteArray>>()
        fun form(s: String) = s.split("&").filter { it.isNotEmpty() }.forEach {
            fields[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        ex.requestURI.rawQuery?.let { form(it) }
        if (!type.startsWith("multipart/form-data")) form(String(body, Charsets.UTF_8))
        else for (part in String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=").substringBefore(";").trim('"')).drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (file == null) fields[name] = String(data, Charsets.UTF_8) else if (data.isNotEmpty()) files[name] = file to data
        }
        return fields to files
    }

    private fun route(path: String, f: Map<String, String>, files: Map<String, Pair<String, ByteArray>>): JSONObject? {
        fun p(k: String) = f[k]?.trim() ?: ""
        fun code(mobile: String, type: String) = codes[mobile to type].let { it != null && it == p("mes_code") }
        val me by lazy { tokens[p("token")] ?: throw NoUser() }
        val shop = seed.getJSONObject("shop")
        return when (path) {
            "Api/Index/smsCode" -> {
                val m = p("mobile"); val type = p("type"); val known = users.any { it.mobile == m }
                when {
                    !m.matches(mob) -> sms(1, "手机号码格式有误")
                    type !in listOf("0", "1", "2") -> sms(1, "验证码类型有误")
                    type == "0" && known -> sms(1, "该手机号已注册")
                    type == "2" && !known -> sms(1, "该手机号未注册")
                    else -> {
                        val c = "%06d".format(random.nextInt(1000000))
                        codes[m to type] = c
                        println("SMS to $m: 您的验证码是$c")
                        sms(0, "验证码已发送")
                    }
                }
            }
            "App/ApiUser/reg" -> {
                val m = p("username")
                when {
                    !code(m, "0") -> fail("验证码错误")
                    users.any { it.mobile == m } -> fail("该手机号已注册")
                    p("password").length < 8 -> fail("密码长度不够")
                    else -> { users += newUser(m, p("password")); ok() }
                }
            }
            "App/ApiUser/do_login" -> users.find { it.mobile == p("username") && it.password.isNotEmpty() && it.password == p("password") }?.let { login(it) } ?: fail("账号或密码错误")
            "App/ApiUser/set_pwd" -> {
                val u = users.find { it.mobile == p("username") }
                when {
                    !code(p("username"), "2") -> fail("验证码错误")
                    u == null -> fail("该手机号未注册")
                    p("password").length < 8 -> fail("密码长度不够")
                    else -> { u.password = p("password"); ok() }
                }
            }
            "App/ApiUser/update_pwd" -> when {
                me.password != p("old_password") -> fail("原密码错误")
                p("password").length < 8 -> fail("新密码长度不够")
                else -> { me.password = p("password"); ok() }
            }
            "App/ApiUser/thirdparty_login" -> {
                val openid = "wx-" + p("code")
                when {
                    p("code").isEmpty() -> fail("微信授权失败")
                    else -> users.find { it.openid == openid }?.let { login(it) } ?: run { wxPending = openid; obj("code" to 5, "msg" to "请绑定手机号") }
                }
            }
            "App/ApiUser/wx_bind" -> {
                val m = p("mobile"); val openid = wxPending
                when {
                    openid == null -> fail("请先微信登录")
                    !m.matches(mob) -> fail("手机号码格式有误")
                    !code(m, "1") -> fail("验证码错误")
                    else -> {
                        val u = users.find { it.mobile == m } ?: newUser(m, "").also { users += it }
                        u.openid = openid; wxPending = null
                        login(u)
                    }
                }
            }
            "App/ApiUser/index" -> ok(obj("userinfo" to obj("mobile" to me.mobile, "nickname" to me.nickname, "head_pic" to img(me.headPic), "user_money" to money(me.money)),
                "kefu_phone" to shop.getString("kefu_phone")))
            "App/ApiUser/userinfo" -> {
                fun n(s: String) = orders.count { it.user == me.id && it.status == s }
                ok(obj("mobile" to me.mobile, "nickname" to me.nickname, "sex" to me.sex, "head_pic" to img(me.headPic),
                    "waitPay" to n("WAITPAY"), "waitSend" to n("WAITSEND"), "waitReceive" to n("WAITRECEIVE")))
            }
            "App/ApiUser/update_userinfo" -> {
                val m = p("mobile"); val sex = f["sex"]
                when {
                    p("nickname").isEmpty() -> fail("昵称不能为空")
                    !m.matches(mob) -> fail("手机号码格式有误")
                    users.any { it.mobile == m && it !== me } -> fail("该手机号已被使用")
                    sex != null && sex !in listOf("1", "2") -> fail("性别有误")
                    else -> {
                        me.nickname = p("nickname"); me.mobile = m
                        if (sex != null) me.sex = sex
                        files["head_pic"]?.let { (name, data) ->
                            me.headPic = "u${me.id}-${++next}.${name.substringAfterLast('.', "png").lowercase()}"
                            uploads[me.headPic] = data
                        }
                        ok()
                    }
                }
            }
            "App/ApiUser/list_recharge" -> ok(arr(changes.filter { it.user == me.id }.reversed().map {
                obj("desc" to it.desc, "change_time_date" to it.time, "user_money" to money(it.amount))
            }))
            "App/ApiCart/add_recharge" -> {
                val amount = p("account").toBigDecimalOrNull()
                when {
                    amount == null || amount.signum() <= 0 -> fail("请输入正确的充值金额")
                    p("pay_code") !in listOf("1", "2") -> fail("请选择支付方式")
                    else -> Recharge("CZ" + sn(), me.id, amount.setScale(2, RoundingMode.HALF_UP)).let { recharges += it; ok(obj("order_sn" to it.sn)) }
                }
            }
            "App/ApiIndex/index" -> ok(obj("banner" to ads("banner"), "loucen" to ads("loucen"),
                "cat" to arr(categories().map { obj("image" to img(it.getString("image")), "name" to it.getString("name")) }),
                "hot_goods" to arr(picked("hot_goods").map { card(it, false) }), "favourite_goods" to arr(picked("favourite_goods").map { card(it) })))
            "App/ApiGoods/categoryList" -> ok(arr(categories().map { obj("id" to it.getString("id"), "name" to it.getString("name"), "tmenu" to it.getJSONArray("tmenu")) }))
            "App/ApiGoods/get_cat_goods" -> {
                val ids = categories().find { it.getString("id") == p("cat_id") }?.let { c -> list(c.getJSONArray("tmenu")).map { it.getString("id") } } ?: listOf(p("cat_id"))
                ok(arr(page(allGoods().filter { it.getString("cat_id") in ids }, p("p").toIntOrNull() ?: 0, 4).map { card(it) }))
            }
            "App/ApiGoods/search" -> if (p("keywords").isEmpty()) fail("请输入搜索内容")
                else ok(arr(allGoods().filter { it.getString("goods_name").contains(p("keywords"), true) }.map { card(it) }))
            "App/ApiGoods/goodsInfo" -> goods(p("id"))?.let { g ->
                val info = obj(*listOf("goods_name", "market_price", "shop_price", "brand_name", "goods_sn", "weight", "is_gc_jk").map { it to g.getString(it) }.toTypedArray())
                info.put("cat_name", categories().flatMap { list(it.getJSONArray("tmenu")) }.first { it.getString("id") == g.getString("cat_id") }.getString("name"))
                info.put("goods_content", esc(g.getString("goods_content")))
                ok(obj("goods_images_list" to arr(strings(g.getJSONArray("images")).map { obj("image_url" to img(it)) }), "goods" to info, "filter_spec" to g.getJSONArray("filter_spec")))
            } ?: fail("商品不存在")
            "App/ApiCart/add_cart" -> {
                val g = goods(p("goods_id")) ?: return fail("商品不存在")
                val specs = list(g.getJSONArray("filter_spec"))
                val s = (if (p("goods_spec").isEmpty()) specs.firstOrNull() else specs.find { it.getString("item_id") == p("goods_spec") }) ?: return fail("规格不存在")
                val n = p("goods_num").toIntOrNull()?.takeIf { it in 1..99 } ?: return fail("商品数量有误")
                if (p("type") == "2") buyNow[me.id] = Line(++next, me.id, g, s, n)
                else cart.find { it.user == me.id && it.spec.getString("item_id") == s.getString("item_id") }?.let { it.num = minOf(99, it.num + n) }
                    ?: cart.add(Line(++next, me.id, g, s, n))
                ok()
            }
            "App/ApiCart/cart_list" -> {
                buyNow.remove(me.id)
                val mine = cart.filter { it.user == me.id }
                when (p("type")) { "1" -> mine.forEach { it.selected = 1 }; "0" -> mine.forEach { it.selected = 0 } }
                ok(obj("total_price" to total(mine.filter { it.selected == 1 }),
                    "carlist" to arr(mine.map { line(it, "id" to it.id, "goods_img" to cover(it.goods), "selected" to it.selected) })))
            }
            "App/ApiCart/update_goods_num" -> {
                val l = cart.find { it.user == me.id && it.id.toString() == p("car_id") } ?: return fail("购物车中没有该商品")
                l.num = (p("goods_num").toIntOrNull() ?: return fail("商品数量有误")).coerceIn(1, 99)
                when (p("is_select")) { "1" -> l.selected = 1; "0" -> l.selected = 0 }
                ok(obj("carlist" to obj("selected" to l.selected, "goods_num" to l.num), "total_price" to total(cart.filter { it.user == me.id && it.selected == 1 })))
            }
            "App/ApiCart/del_cart" -> {
                val ids = p("ids").split(",").map { it.trim() }
                if (cart.removeAll { it.user == me.id && it.id.toString() in ids }) ok() else fail("购物车中没有这些商品")
            }
            "App/ApiUser/get_default_address" -> ok(arr(addresses.filter { it.user == me.id && it.isDefault == 1 }.map {
                obj("address_id" to it.id, "consignee" to it.consignee, "mobile" to it.mobile, "str_add_mess" to it.pcd.joinToString(""), "address" to it.detail)
            }))
            "App/ApiCart/get_ps_time" -> me.let { ok(obj("numday" to arr((0..2).map { SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + it * 86400000L)) }),
                "pslist" to seed.getJSONArray("ps"))) }
            "App/ApiCart/confirm_order" -> pending(me).let { ls ->
                ok(obj("total_price" to obj("total_fee" to total(ls)), "cartList" to arr(ls.map { line(it, "id" to it.id, "goods_img" to cover(it.goods)) })))
            }
            "App/ApiCart/add_order/act/add_order" -> {
                val ls = pending(me)
                val a = addresses.find { it.user == me.id && it.id.toString() == p("address_id") }
                val pay = p("pay_code")
                val sum = BigDecimal(total(ls))
                when {
                    ls.isEmpty() -> fail("没有要结算的商品")
                    a == null -> fail("请选择收货地址")
                    strings(seed.getJSONArray("ps"), "ps_id").none { it == p("ps_id") } -> fail("请选择配送时间")
                    pay !in payNames -> fail("请选择支付方式")
                    pay == "3" && me.money < sum -> fail("余额不足")
                    else -> {
                        val o = Order(++next, sn(), me.id, ls, sum, a.consignee, a.mobile, a.pcd.joinToString("") + a.detail, p("post_time"), pay, p("user_note"), now())
                        orders += o
                        if (buyNow.remove(me.id) == null) cart.removeAll(ls)
                        if (pay == "3") payFromBalance(me, o)
                        ok(obj("order_sn" to o.sn, "total_amount" to money(o.total), "post_time" to o.postTime))
                    }
                }
            }
            "App/Alipays/order_pay" -> {
                val sn = p("orderSN")
                val o = orders.find { it.user == me.id && it.sn == sn }
                val amount = o?.total ?: recharges.find { it.user == me.id && it.sn == sn }?.amount ?: return fail("订单不存在")
                when {
                    o != null && o.status != "WAITPAY" -> fail("订单已支付")
                    p("pay_code") == "1" -> ok(obj("alipaycode" to "app_id=shop-stand-in&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + enc(now()) +
                        "&biz_content=" + enc(obj("out_trade_no" to sn, "total_amount" to money(amount), "subject" to if (o == null) "余额充值" else "订单$sn").toString())))
                    p("pay_code") == "2" -> {
                        val req = sortedMapOf("appid" to "wx-shop-stand-in", "noncestr" to UUID.randomUUID().toString().replace("-", ""), "package" to "Sign=WXPay",
                            "partnerid" to "1900000000", "prepayid" to "wx$sn", "timestamp" to (System.currentTimeMillis() / 1000).toString())
                        val sign = MessageDigest.getInstance("MD5").digest(req.entries.joinToString("&").toByteArray()).joinToString("") { "%02X".format(it) }
                        ok(obj("appid" to req["appid"]!!, "partnerid" to req["partnerid"]!!, "prepayid" to req["prepayid"]!!, "packages" to req["package"]!!,
                            "noncestr" to req["noncestr"]!!, "timestamp" to req["timestamp"]!!, "sign" to sign))
                    }
                    p("pay_code") != "3" -> fail("请选择支付方式")
                    o == null -> fail("充值不能使用余额支付")
                    me.money < amount -> fail("余额不足")
                    else -> { payFromBalance(me, o); ok() }
                }
            }
            "App/ApiUser/order_list" -> ok(arr(page(orders.filter { it.user == me.id && (p("type").isEmpty() || it.status == p("type")) }.reversed(), p("p").toIntOrNull() ?: 0, 4).map {
                obj("order_sn" to it.sn, "order_id" to it.id, "total_amount" to money(it.total), "add_time" to it.addTime,
                    "order_status_code" to it.status, "order_status_desc" to statusDesc[it.status]!!, "goods_list" to orderGoods(it))
            }))
            "App/ApiUser/order_detail" -> orders.find { it.user == me.id && it.id.toString() == p("id") }?.let {
                ok(obj("orderinfo" to obj("consignee" to it.consignee, "mobile" to it.mobile, "address" to it.address, "total_amount" to money(it.total),
                    "post_time" to it.postTime, "pay_name" to payNames[it.payCode]!!, "order_sn" to it.sn, "add_time" to it.addTime, "user_note" to it.note,
                    "order_status_code" to it.status, "order_status_desc" to statusDesc[it.status]!!, "goods_list" to orderGoods(it))))
            } ?: fail("订单不存在")
            "App/ApiUser/address_list" -> ok(obj("address_lists" to arr(addresses.filter { it.user == me.id }.map {
                obj("address_id" to it.id, "consignee" to it.consignee, "mobile" to it.mobile, "address" to it.pcd.joinToString("") + it.detail, "is_default" to it.isDefault)
            })))
            "App/ApiUser/add_address" -> {
                val pcd = p("p_c_d").split("-").map { it.trim() }
                val old = if (p("id").isEmpty()) null else address(me, p("id")) ?: return fail("地址不存在")
                when {
                    p("consignee").isEmpty() || p("address").isEmpty() || pcd.size != 3 || pcd.any { it.isEmpty() } -> fail("地址信息不完整")
                    !p("mobile").matches(mob) -> fail("手机号码格式有误")
                    else -> {
                        val a = old ?: Address(++next, me.id).also { addresses += it }
                        a.consignee = p("consignee"); a.mobile = p("mobile"); a.pcd = pcd; a.detail = p("address")
                        if (p("is_default") == "1") setDefault(a) else a.isDefault = 0
                        ok()
                    }
                }
            }
            "App/ApiUser/edit_address" -> address(me, p("id"))?.let {
                ok(arr(listOf(obj("consignee" to it.consignee, "mobile" to it.mobile, "province_name" to it.pcd[0], "city_name" to it.pcd[1],
                    "district_name" to it.pcd[2], "address" to it.detail, "is_default" to it.isDefault))))
            } ?: fail("地址不存在")
            "App/ApiUser/set_default" -> address(me, p("id"))?.let { setDefault(it); ok() } ?: fail("地址不存在")
            "App/ApiUser/del_address" -> address(me, p("id"))?.let { addresses.remove(it); ok() } ?: fail("地址不存在")
            "App/ApiUser/PS_juli" -> {
                val lat = p("userlat").toDoubleOrNull(); val lng = p("userlng").toDoubleOrNull()
                when {
                    lat == null || lng == null -> fail("坐标有误")
                    km(lat, lng, shop.getString("lat").toDouble(), shop.getString("lng").toDouble()) > shop.getString("radius").toDouble() -> fail("超出配送范围")
                    else -> ok()
                }
            }
            "App/ApiUser/PS_dainpu" -> ok(arr(listOf(shop.getString("lng"), shop.getString("lat"), shop.getString("radius"))))
            "App/ApiUser/article_info" -> list(seed.getJSONArray("articles")).find { it.getString("article_id") == p("id") }?.let {
                ok(obj("title" to it.getString("title"), "content" to esc(it.getString("content"))))
            } ?: fail("文章不存在")
            "App/ApiUser/article_error" -> ok(arr(page(list(seed.getJSONArray("articles")).filter { it.has("description") }, (p("p").toIntOrNull() ?: 1) - 1, 10).map {
                obj("article_id" to it.getString("article_id"), "title" to it.getString("title"), "description" to it.getString("description"))
            }))
            else -> null
        }
    }

    private fun newUser(mobile: String, password: String) =
        User((users.maxOfOrNull { it.id } ?: 0) + 1, mobile, password, "用户" + mobile.takeLast(4), "0", "avatar.png", BigDecimal.ZERO)

    private fun login(u: User) = UUID.randomUUID().toString().let { tokens[it] = u; ok(obj("token" to it, "mobile" to u.mobile, "user_id" to u.id)) }

    private fun pending(u: User) = buyNow[u.id]?.let { listOf(it) } ?: cart.filter { it.user == u.id && it.selected == 1 }

    private fun payFromBalance(u: User, o: Order) {
        u.money -= o.total
        changes += Change(u.id, "订单支付 ${o.sn}", now(), o.total.negate())
        o.status = "WAITSEND"; o.payCode = "3"
    }

    private fun address(u: User, id: String) = addresses.find { it.user == u.id && it.id.toString() == id }

    private fun setDefault(a: Address) {
        addresses.filter { it.user == a.user }.forEach { it.isDefault = 0 }
        a.isDefault = 1
    }

    private fun categories() = list(seed.getJSONArray("categories"))
    private fun allGoods() = list(seed.getJSONArray("goods"))
    private fun goods(id: String) = allGoods().find { it.getString("goods_id") == id }
    private fun picked(key: String) = strings(seed.getJSONArray(key)).mapNotNull { goods(it) }
    private fun ads(key: String) = arr(list(seed.getJSONArray(key)).map { obj("ad_code" to img(it.getString("image")), "ad_link" to it.getString("goods_id")) })
    private fun cover(g: JSONObject) = img(g.getJSONArray("images").getString(0))

    private fun card(g: JSONObject, specs: Boolean = true) = obj("goods_id" to g.getString("goods_id"), "goods_name" to g.getString("goods_name"),
        "market_price" to g.getString("market_price"), "shop_price" to g.getString("shop_price"), "original_img" to cover(g))
        .apply { if (specs) put("filter_spec", g.getJSONArray("filter_spec")) }

    private fun line(l: Line, vararg extra: Pair<String, Any>) = obj("goods_name" to l.goods.getString("goods_name"), "spec_key_name" to l.spec.getString("item"),
        "goods_num" to l.num, "goods_price" to l.spec.getString("price"), "market_price" to l.goods.getString("market_price"), *extra)

    private fun orderGoods(o: Order) = arr(o.lines.map { line(it, "rec_id" to it.id, "original_img" to cover(it.goods)) })

    private fun total(ls: List<Line>) = money(ls.fold(BigDecimal.ZERO) { s, l -> s + BigDecimal(l.spec.getString("price")) * l.num.toBigDecimal() })

    private fun img(name: String) = url + "img/" + name
    private fun sn() = now("yyyyMMddHHmmss") + "%04d".format(++next % 10000)
    private fun now(format: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(format).format(Date())
    private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP).toPlainString()
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun esc(html: String) = html.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun <T> page(xs: List<T>, p: Int, size: Int) = xs.drop(maxOf(p, 0) * size).take(size)
    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        fun hav(d: Double) = sin(Math.toRadians(d) / 2).let { it * it }
        return 12742 * asin(sqrt(hav(lat2 - lat1) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * hav(lng2 - lng1)))
    }

    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun strings(a: JSONArray, key: String? = null) = (0 until a.length()).map { if (key == null) a.getString(it) else a.getJSONObject(it).getString(key) }
    private fun arr(xs: List<Any>) = JSONArray().apply { xs.forEach { put(it) } }
    private fun obj(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun ok(data: Any? = null) = obj("code" to 1, "msg" to "操作成功").apply { if (data != null) put("data", data) }
    private fun fail(msg: String, code: Int = 0) = obj("code" to code, "msg" to msg)
    private fun sms(error: Int, msg: String) = obj("error" to error, "msg" to msg)

    companion object {
        private val placeholder: ByteArray by lazy {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, 0xDDDDDD) }
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

fun main(args: Array<String>) {
    val server = ShopServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Shop server stand-in listening on ${server.url}")
}
