/*
 * Shows the user's orders as a paged list filtered by order status, with pull-to-refresh and
 * load-more. onCreate reads the starting status from the intent, marks the matching tab and puts
 * the server status string into params. initView wires the five tabs, the list and the paging
 * listeners, and then initData sends the first request. A tab switch or a refresh resets p to 0
 * and sets count to UP, so the response replaces list. Loading more increments p and sets count to
 * DOWN, so the response is appended. The adapter and both click handlers read the same list
 * instance.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AdapterView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.OrderAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.widget.CustomListViewListener
import android.content.Intent
import kotlinx.android.synthetic.main.activity_order.*
import org.json.JSONObject

class OrderActivity : BaseActivity() {


    /**
     * Page index sent as "p" on every request; it goes back to 0 on a tab change or refresh and
     * goes up by one on each load-more.
     */
    var  p=0

    /**
     * 0全部,1代付款，2待发货
     * 3待收获 4已完成
     * **/
    var  type=0


    /**
     * Created in initView; initData and the click wiring dereference it with !!, so initView must
     * run before any request returns.
     */
    var adapter: OrderAdapter?=null


    /**
     * Each element is one order whose goods collection holds its line items; the adapter is built
     * on this same instance, so changing it and notifying the adapter is enough to redraw.
     */
    var list= ArrayList<Goods>()

    var isClick=f
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        AppHelper.setTitleHighLin(this,iv_main_title_tool)

        tv_title.setText("我的订单")
        iv_left.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })


        // Defaults to 0 when the extra is missing; any value outside 1..4 leaves tv_one selected
        // and puts no status into params.
        type=intent.getIntExtra("type",0)

        // Runs before the status blocks, so its default selection of tv_one is overwritten
        // whenever type picks another tab.
        initView()

        // Example: type=2 skips this block and selects tv_three with "WAITSEND", so the first page
        // lists orders waiting to be shipped.
        if (type==1){


            tv_one.isSelected=f
            tv_two.isSelected=t
            tv_three.isSelected=false
            tv_four.isSelected=false
            tv_five.isSelected=false
            params!!.put("type","WAITPAY")

        }

        if (type==2){


            tv_one.isSelected=f
            tv_two.isSelected=f
            tv_three.isSelected=t
            tv_four.isSelected=false
            tv_five.isSelected=false
            params!!.put("type","WAITSEND")

        }

        if (type==3){


            tv_one.isSelected=f
            tv_two.isSelected=f
            tv_three.isSelected=false
            tv_four.isSelected=t
            tv_five.isSelected=false
            params!!.put("type","WAITRECEIVE")

        }


        if (type==4){


            tv_one.isSelected=f
            tv_two.isSelected=f
            tv_three.isSelected=false
            tv_four.isSelected=false
            tv_five.isSelected=t
            params!!.put("type","FINISH")

        }



        // First request; p is still 0, so it loads page 0.
        initData()

    }

    override fun initView() {
        tv_one.isSelected=t
        tv_one.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                // Tapping the tab that is already selected does nothing, so the current list is
                // not reloaded.
                if (!tv_one.isSelected){
                    tv_one.isSelected=true
                    tv_two.isSelected=false
                    tv_three.isSelected=false
                    tv_four.isSelected=false
                    tv_five.isSelected=false
                    // The all tab sends an empty status string instead of a status name.
                    params!!.put("type","")
                    params!!.put("p","0")
                    p=0
                    // UP makes the success handler clear list, so the new tab's orders replace the
                    // old tab's orders instead of being appended to them.
                    count=UP
                    initData()

                }
            }
        })




        tv_two.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (!tv_two.isSelected){
                    tv_one.isSelected=false
                    tv_two.isSelected=true
                    tv_three.isSelected=false
                    tv_four.isSelected=false
                    tv_five.isSelected=false
                    params!!.put("type","WAITPAY")
                    params!!.put("p","0")
                    p=0
                    count=UP
                    initData()
                }
            }
        })

        tv_three.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (!tv_three.isSelected){
                    tv_one.isSelected=false
                    tv_two.isSelected=false
                    tv_three.isSelected=true
                    tv_four.isSelected=false
                    tv_five.isSelected=false
                    params!!.put("type","WAITSEND")
                    params!!.put("p","0")
                    p=0
                    count=UP
                    initData()

                }
            }
        })

        tv_four.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (!tv_four.isSelected){
                    tv_one.isSelected=false
                    tv_two.isSelected=false
                    tv_three.isSelected=false
                    tv_four.isSelected=true
                    tv_five.isSelected=false
                    params!!.put("type","WAITRECEIVE")
                    params!!.put("p","0")
                    p=0
                    count=UP
                    initData()
                }
            }
        })



        tv_five.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (!tv_five.isSelected){
                    tv_one.isSelected=false
                    tv_two.isSelected=false
                    tv_three.isSelected=false
                    tv_four.isSelected=false
                    tv_five.isSelected=true
                    params!!.put("type","FINISH")
                    params!!.put("p","0")
                    p=0
                    count=UP
                    initData()

                }
            }
        })


        // Must exist before the first initData response arrives, because onSuccess calls
        // adapter!!.
        adapter= OrderAdapter(this,list)
        lv_ord.adapter=adapter

        lv_ord.setOnItemClickListener(object :AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                //查看详情
                val intent=Intent(this@OrderActivity,OrderDetailActivity::class.java)
                // position indexes list directly, and the order's orderId is passed to the detail
                // screen as the "id" extra.
                intent.putExtra("id",list.get(position).orderId)
                startActivity(intent)
            }
        })


        sw_view.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Only the page changes, so the status already in params is kept and the current
                // tab is reloaded from page 0.
                p=0
                count=UP
                initData()
            }
        })


        lv_ord.setOnRefreshListener(object :CustomListViewListener{
            override fun onLoadingMore() {
                // Example: after pages 0 and 1 have loaded, p becomes 2, and DOWN makes the
                // handler append the new orders below the existing ones.
                p++
                count=DOWN
                initData()
            }
        })


        // A second route to the detail screen, raised from inside adapter rows, with the same "id"
        // extra.
        adapter!!.setLvOnclick(object :OrderAdapter.onLvClick{
            override fun click(postion: Int) {
                //查看详情
                val intent=Intent(this@OrderActivity,OrderDetailActivity::class.java)
                intent.putExtra("id",list.get(postion).orderId)
                startActivity(intent)

            }
        })


    }

    /**
     * Records whether the pending response should replace list (UP) or extend it (DOWN); every
     * caller sets it before calling initData.
     */
    private var  count=1
    private var UP = 1
    private var DOWN = 2
    /**
     * Copies the current p into params right before sending, so callers only have to update p.
     */
    override fun initData() {
        params!!.put("p",p.toString())
        DialogFragmentHelper.showWaitDialog(supportFragmentManager)
        ApiClient.instance.RequestTokenUrl(ApiClient.LIST_ORDER,params!!,object :CallBack(){
            override fun onSuccess(result: String?) {
                // Closed before the result is checked, so the dialog also disappears on a failed
                // result.
                DialogFragmentHelper.dismissWaitDialog()
                // When the check fails, list stays as it was; the refresh spinner and the footer
                // stop, and a load-more steps the page back.
                if (JSONHelper.IsSuccess(result)){
                    val obj=JSONObject(result)
                    val array=obj.getJSONArray("data")
                    if (count==UP){
                        // The list is cleared only after a successful response, so the old rows
                        // stay on screen while the request is pending.
                        list.clear()
                    }
                    // rl_empty shows only when no orders are listed at all; any non-empty page
                    // hides it.
                    if (array.length()>0){
                        rl_empty.visibility=GON
                        for (i in 0 until  array.length()){
                            val temp=array.optJSONObject(i)
                            // order is the order's row, and each inner Goods built below is one
                            // line item added to order.goods.
                            val order=Goods()
                            order.orderSn=temp.getString("order_sn")
                            order.orderId=temp.getString("order_id")
                            order.moeny=temp.getString("total_amount")
                            order.time=temp.getString("add_time")
                            order.state=temp.getString("order_status_code")
                            order.state_t=temp.getString("order_status_desc")


                            val goodObj=temp.optJSONArray("goods_list")
                            for (k in 0 until  goodObj.length()){
                                val goodsTemp=goodObj.optJSONObject(k)
                                val goods=Goods()
                                goods.id=goodsTemp.getString("rec_id")
                                // The image path from the server is prefixed with
                                // Constant.BASE_URL to form the full address.
                                goods.image= Constant.BASE_URL+goodsTemp.getString("original_img")
                                goods.name=goodsTemp.getString("goods_name")
                                goods.spec=goodsTemp.getString("spec_key_name")


                                goods.number=goodsTemp.getString("goods_num")


                                goods.fales_price=goodsTemp.getString("market_price")
                                goods.price=goodsTemp.getString("goods_price")
                                order.goods.add(goods)
                            }

                            list.add(order)

                        }
                    }else if (list.isEmpty()){
                        rl_empty.visibility=VIS
                    }

                    // After a refresh the list view is told the current page and the swipe spinner
                    // is stopped.
                    if (count==UP){

                        lv_ord.setPage(p)
                        sw_view.isRefreshing=false

                    }

                    // After a load-more the list view is told the new page and its loading footer
                    // is hidden.
                    if (count==DOWN){
                        lv_ord.setPage(p)
                        lv_ord.hideFooterView()
                    }

                    // Redraws once, after all orders in the page have been added.
                    adapter!!.notifyDataSetChanged()
                } else {
                    sw_view.isRefreshing=false
                    lv_ord.hideFooterView()
                    if (count==DOWN) p--
                }
            }
        })
    }


}
