/*
 * Lets the user view and edit their profile. On creation, initData fetches the profile and fills
 * the mobile, nickname, sex and avatar views. The sex picker and the avatar image chooser store
 * their choices in params and in the file map. When an image comes back through
 * onActivityResult, it is decoded at reduced size, shown, and staged under "head_pic". Save sends
 * the edited fields together with that file map, and on success returns result code 103.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.GetPhotoPath
import com.ixleza.onedeport.util.ImageUtil
import com.ixleza.onedeport.util.PopupWindowUtils
import com.ixleza.onedeport.widget.CustomSinglePicker
import com.ixleza.onedeport.widget.SingleDialog

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_my_info.*
import org.json.JSONObject
import org.xutils.x

class MyInfoActivity : BaseActivity() {

    /**
     * These request codes are compared in onActivityResult to tell a gallery pick from a camera
     * capture.
     */
    private val INTENT_CHOICE_PHOTO = 100
    private val INTENT_TAKE_PHOTO = 101
    /** 照相圖片檔 */
    private var photo: File? = null
    /**
     * One set of decode options, configured in onCreate, is shared by both image branches.
     */
    val options = BitmapFactory.Options()
    var singPicker:CustomSinglePicker?=null
    /**
     * Holds the files sent with save, under the single key "head_pic", so a later pick replaces an
     * earlier one.
     */
    var file = HashMap<String, File>()
    var list=ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_info)
        AppHelper.setTitleHighLin(this, findViewById(R.id.iv_main_title_tool))
        iv_left.setOnClickListener { finish() }
        tv_title.text="修改资料"
        tv_right.text="保存"
        tv_right.visibility= VIS
        list.add("男")
        list.add("女")
        // Setting inSampleSize to 2 halves each dimension, so a 1200x1600 image decodes as
        // 600x800, about a quarter of the pixels.
        options.inSampleSize = 2
        options.inJustDecodeBounds=false

        initView()
        initData()

    }

    override fun initView() {
        rl_avatar.setOnClickListener {
            // The timestamped name gives every tap a fresh file in the external cache. The
            // reference is kept in photo so the camera branch can decode it later.
            photo = File(
                externalCacheDir, System.currentTimeMillis().toString() + "ww.png"
            )
            PopupWindowUtils.getInstance().showTakeImgPopup(this,photo!!)


        }
        rl_sex.setOnClickListener {
            singPicker= CustomSinglePicker(this,object :CustomSinglePicker.ResultHandler{
                override fun handle(time: String?) {
                    tv_sex.text=time
                    // Maps the picked label to the code sent to the server: "男" becomes "1" and
                    // "女" becomes "2". Any other text leaves sex untouched.
                    if(time.equals("男")){
                        params!!.put("sex","1")
                    }else if(time.equals("女")){
                        params!!.put("sex","2")
                    }
                }
            },list)
            singPicker!!.setIsLoop(f)
            singPicker!!.show()
        }
        tv_right.setOnClickListener {

            // The text fields are read at tap time, so the current contents of the fields are what
            // gets sent.
            params!!.put("nickname",ed_nike.text.toString())
            params!!.put("mobile",ed_number.text.toString())

            // The file map is sent only as it stands, so an avatar is uploaded only if one was
            // picked in this session.
            ApiClient.instance.RequestTokenUrl(ApiClient.SET_MAIN_INFO, params!!, file, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if(JSONHelper.IsSuccess(result)){

                        DialogFragmentHelper.showSingleDialog(this@MyInfoActivity.supportFragmentManager, "资料保存成功!", object : SingleDialog.OnSureClickListener{
                             override fun OnSureClick(v: View?) {
                                 // The result is set before finish so the caller receives 103.
                                 setResult(103)
                                 finish()
                             }

                         })
                    }else{
                        // On failure the server's "msg" is shown, and dismissing it keeps the
                        // screen open.
                        DialogFragmentHelper.showSingleDialog(this@MyInfoActivity.supportFragmentManager, JSONObject(result).getString("msg"), object : SingleDialog.OnSureClickListener{
                            override fun OnSureClick(v: View?) {
                            }

                        })
                    }
                }
            })
        }
    }

    override fun initData() {
        ApiClient.instance.RequestTokenUrl(ApiClient.INFO, HashMap<String, String>(), object : CallBack() {
            override fun onSuccess(result: String?) {
                if(JSONHelper.IsSuccess(result)){
                    var data = JSONObject(result).getJSONObject("data")
                    ed_number.setText(data.getString("mobile"))
                    ed_nike.setText(data.getString("nickname"))
                    // A value of "1" shows "男"; any other value shows "女".
                    if(data.getString("sex").equals("1")){
                        tv_sex.text="男"
                    }else{
                        tv_sex.text="女"
                    }
                    // The relative head_pic path is appended to Constant.BASE_URL to build the
                    // image address.
                    x.image().bind(iv_avatar,Constant.BASE_URL+data.getString("head_pic"),ImageUtil.getOptions())

                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, leaving the staged avatar unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == INTENT_CHOICE_PHOTO) {
                // 如果是调用相册

                var path = GetPhotoPath.getPath(this, data!!.data)
                // The path comes from resolving the returned content URI through GetPhotoPath.
                val file1 = File(
                    path
                )
                var bitmap: Bitmap? = BitmapFactory.decodeFile(
                    file1.path, options
                )
                iv_avatar.setImageBitmap(
                    bitmap
                )
                file.put("head_pic",file1)



            } else if (requestCode == INTENT_TAKE_PHOTO) {
                // The camera branch relies on photo having been set by the avatar click before the
                // capture started.
                var bitmap: Bitmap? = BitmapFactory.decodeFile(
                    photo!!.path, options
                )
                iv_avatar.setImageBitmap(
                    bitmap
                )
              file.put("head_pic",photo!!)
            }
        }
    }


}
