// Stand-in for CityPicker: a dialog with province, city and district wheels over a small data set of its own.
package com.lljjcoder.citypickerview.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

/**
 * This stub is a Dialog; the library's CityPicker shows its wheels in a PopupWindow instead.
 */
class CityPicker private constructor(private val b: Builder) : Dialog(b.context) {
    interface OnCityItemClickListener {
        fun onSelected(vararg citySelected: String)
    }

    private var listener: OnCityItemClickListener? = null
    val provinceWheel = wheel()
    val cityWheel = wheel()
    val districtWheel = wheel()

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val bar = LinearLayout(context).apply {
            setBackgroundColor(Color.parseColor(b.titleBackgroundColor))
            addView(button("取消", b.cancelTextColor) { dismiss() })
            addView(TextView(context).apply { text = b.title; gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("确定", b.confirmTextColor) {
                val d = districts()[districtWheel.value]
                if (b.onlyProvinceAndCity) listener?.onSelected(province(), city())
                else listener?.onSelected(province(), city(), d.first, d.second)
                dismiss()
            })
        }
        val wheels = LinearLayout(context)
        listOf(provinceWheel, cityWheel, districtWheel).forEach { wheels.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        if (b.onlyProvinceAndCity) districtWheel.visibility = View.GONE
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(bar)
            addView(wheels)
        })
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        fill(provinceWheel, DATA.keys.toList(), b.province, b.provinceCyclic)
        fillCities(b.city)
        fillDistricts(b.district)
        provinceWheel.setOnValueChangedListener { _, _, _ ->
            fillCities(null)
            fillDistricts(null)
        }
        cityWheel.setOnValueChangedListener { _, _, _ -> fillDistricts(null) }
    }

    fun setOnCityItemClickListener(listener: OnCityItemClickListener) {
        this.listener = listener
    }

    private fun province() = provinceWheel.displayedValues[provinceWheel.value]
    private fun city() = cityWheel.displayedValues[cityWheel.value]
    private fun districts() = DATA.getValue(province()).getValue(city())

    private fun wheel() = NumberPicker(b.context).apply {
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        setTextColor(b.textColor)
        setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.textSize.toFloat(), resources.displayMetrics))
        setPadding(b.itemPadding, 0, b.itemPadding, 0)
    }

    private fun button(label: String, color: String, click: () -> Unit) = TextView(context).apply {
        text = label
        setTextColor(Color.parseColor(color))
        setPadding(40, 30, 40, 30)
        setOnClickListener { click() }
    }

    private fun fillCities(pick: String?) = fill(cityWheel, DATA.getValue(province()).keys.toList(), pick, b.cityCyclic)
    private fun fillDistricts(pick: String?) = fill(districtWheel, districts().map { it.first }, pick, b.districtCyclic)

    private fun fill(wheel: NumberPicker, values: List<String>, pick: String?, cyclic: Boolean) {
        wheel.displayedValues = null
        wheel.minValue = 0
        wheel.maxValue = values.size - 1
        wheel.displayedValues = values.toTypedArray()
        wheel.value = maxOf(0, values.indexOf(pick))
        // NumberPicker does not wrap when it has fewer values than the rows it shows, so a
        // two-item list here never cycles even with the cyclic flag set.
        wheel.wrapSelectorWheel = cyclic
    }

    class Builder(val context: Context) {
        internal var textSize = 18
        internal var title = ""
        internal var titleBackgroundColor = "#FFFFFF"
        internal var confirmTextColor = "#000000"
        internal var cancelTextColor = "#000000"
        internal var province = ""
        internal var city = ""
        internal var district = ""
        internal var textColor = Color.BLACK
        internal var provinceCyclic = true
        internal var cityCyclic = true
        internal var districtCyclic = true
        internal var itemPadding = 0
        internal var onlyProvinceAndCity = false

        fun textSize(size: Int) = apply { textSize = size }
        fun title(text: String) = apply { title = text }
        fun titleBackgroundColor(color: String) = apply { titleBackgroundColor = color }
        fun confirTextColor(color: String) = apply { confirmTextColor = color }
        fun cancelTextColor(color: String) = apply { cancelTextColor = color }
        fun province(name: String) = apply { province = name }
        fun city(name: String) = apply { city = name }
        fun district(name: String) = apply { district = name }
        fun textColor(color: Int) = apply { textColor = color }
        fun provinceCyclic(cyclic: Boolean) = apply { provinceCyclic = cyclic }
        fun cityCyclic(cyclic: Boolean) = apply { cityCyclic = cyclic }
        fun districtCyclic(cyclic: Boolean) = apply { districtCyclic = cyclic }
        /**
         * The count is ignored here; NumberPicker shows its own fixed number of rows, where the
         * library's wheels show the given number.
         */
        fun visibleItemsCount(count: Int) = this
        fun itemPadding(padding: Int) = apply { itemPadding = padding }
        fun onlyShowProvinceAndCity(only: Boolean) = apply { onlyProvinceAndCity = only }
        fun build() = CityPicker(this)
    }

    companion object {
        private val DATA = linkedMapOf(
            "湖北省" to linkedMapOf(
                "武汉市" to listOf("江岸区" to "420102", "江汉区" to "420103", "武昌区" to "420106", "洪山区" to "420111"),
                "宜昌市" to listOf("西陵区" to "420502", "伍家岗区" to "420503", "点军区" to "420504")),
            "北京市" to linkedMapOf("北京市" to listOf("东城区" to "110101", "朝阳区" to "110105", "海淀区" to "110108")),
            "上海市" to linkedMapOf("上海市" to listOf("黄浦区" to "310101", "徐汇区" to "310104")),
            "广东省" to linkedMapOf(
                "广州市" to listOf("越秀区" to "440104", "天河区" to "440106"),
                "深圳市" to listOf("福田区" to "440304", "南山区" to "440305")))
    }
}
