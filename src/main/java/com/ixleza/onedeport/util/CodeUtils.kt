/*
 * Draws a new four-character picture code on each createBitmap call and keeps its text in code.
 * The screen that shows the picture and the check of the typed answer must therefore use the same
 * instance from getInstance. Otherwise the answer is compared with a code that was never drawn.
 */
package com.ixleza.onedeport.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.Random

/**
 * Draws the picture code that gates the SMS requests; code holds the last code drawn.
 */
class CodeUtils {

    /**
     * This set has no 0, 1, I, O, i, l or o. Each character of the code is picked at random from
     * these 55.
     */
    private val chars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz"
    private val random = Random()
    var code = ""

    fun createBitmap(): Bitmap {
        code = (1..4).map { chars[random.nextInt(chars.length)] }.joinToString("")
        val bitmap = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(235, 235, 235))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = 48f
        // Character i starts at x = 20 + 45i, which gives 20, 65, 110 and 155 across the 200-pixel
        // width. Its baseline falls between 55 and 69. Each colour part stays below 150, so the
        // text is darker than the 235 gray ground.
        code.forEachIndexed { i, c ->
            paint.color = Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150))
            canvas.drawText(c.toString(), 20f + i * 45, 55f + random.nextInt(15), paint)
        }
        for (i in 0 until 4) {
            paint.color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255))
            canvas.drawLine(random.nextInt(200).toFloat(), random.nextInt(80).toFloat(),
                random.nextInt(200).toFloat(), random.nextInt(80).toFloat(), paint)
        }
        return bitmap
    }

    companion object {
        private var instance: CodeUtils? = null

        fun getInstance(): CodeUtils {
            if (instance == null) {
                instance = CodeUtils()
            }
            return instance!!
        }
    }
}
