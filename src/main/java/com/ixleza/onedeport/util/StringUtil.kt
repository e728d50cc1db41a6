/*
 * Provides string helpers: a non-empty test, an MD5 hex digest, and province and city name
 * lookups. Both lookups reread and reparse the bundled asset chcity.json on every call, then walk
 * its "provinces" array.
 */
package com.ixleza.onedeport.util

import com.ixleza.onedeport.core.MyApplication
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

class StringUtil {
    companion object {
        fun isNotEmpty(str: String?): Boolean {
            // Returns true for any non-null string of at least one character, whitespace included.
            return str != null && str.length != 0 && str != ""
        }

        /**
         * Produces 32 lowercase hex characters from the UTF-8 bytes, or "" if the MD5 algorithm is
         * unavailable.
         */
        fun toMD5(string: String): String {
            try {
                val instance = MessageDigest.getInstance("md5")
                val digest = instance.digest(string.toByteArray()) // 输出的是byte数组 16*8=128位
                val buffer = StringBuffer()
                for (b in digest) {
                    // Masking turns a negative byte such as -1 into 255 ("ff") instead of the
                    // sign-extended "ffffffff".
                    val i = b.toInt() and 0xff//获取最低8位有效值
                    var s = Integer.toHexString(i)//转换成16进制 最多两位16进制数 可能是一位
                    // A byte such as 0x0a gives "a", so it is padded to "0a" to keep two digits
                    // per byte.
                    if (s.length == 1) {
                        s = "0$s"//补0
                    }
                    buffer.append(s)
                }
                return buffer.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * 获取省份数据
         */
        fun getProvince(): List<String> {
            val list = ArrayList<String>()
            try {
                // If the asset cannot be read, getJson returns "", the parse throws JSONException
                // and an empty list comes back; a later JSON error returns the names collected so
                // far.
                val citys = JSONObject(getJson("chcity.json"))
                val jsonArray = citys.getJSONArray("provinces")
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.opt(i) as JSONObject
                    list.add(item.getString("provinceName"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return list
        }


        /**
         * Joins the lines without separators, which JSON parsing tolerates; on an IOException it
         * returns whatever was read so far.
         */
        private fun getJson(fileName: String): String {

            val stringBuilder = StringBuilder()
            try {
                val assetManager = MyApplication.instance().assets
                val bf = BufferedReader(InputStreamReader(
                        assetManager.open(fileName)))
                // The loop stops when readLine returns null, before appending it.
                while (true) {
                    val line = bf.readLine() ?: break
                    stringBuilder.append(line)
                }
                bf.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return stringBuilder.toString()
        }


        /**
         * 获取市数据
         */
        fun getCity(province: String): List<String> {
            val list = ArrayList<String>()
            try {
                val citys = JSONObject(getJson("chcity.json"))
                val jsonArray = citys.getJSONArray("provinces")
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.opt(i) as JSONObject
                    // The match must be exact; no match yields an empty list, and several entries
                    // with the same name each add their cities.
                    if (item.getString("provinceName") == province) {
                        val citysArray = item.getJSONArray("citys")
                        for (j in 0 until citysArray.length()) {
                            val item = citysArray.opt(j) as JSONObject
                            list.add(item.getString("citysName"))
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return list
        }


    }
}
