package com.ixleza.onedeport.helper

import org.json.JSONObject

class JSONHelper {
    companion object {
        /**
         * True only for a JSON object reply whose code is 1; null, other codes and non-JSON text
         * give false.
         */
        fun IsSuccess(result: String?): Boolean {
            if (result == null) return false
            return try {
                JSONObject(result).optInt("code") == 1
            } catch (e: Exception) {
                false
            }
        }
    }
}
