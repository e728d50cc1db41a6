/*
 * Extends xUtils RequestParams with helpers that copy a map of string fields or files into the
 * request body. Both helpers do nothing for a null or empty map.
 */
package com.ixleza.onedeport.net

import java.io.File
import org.xutils.http.RequestParams

class MyRequestParams(url: String) : RequestParams(url) {

    fun addStringParams(param: Map<String, String>?) {

        if (param == null || param.size <= 0) {
            return
        }

        val it = param.keys

        for (cachekey in it) {
            addBodyParameter(cachekey, param[cachekey])
        }
    }

    fun addFileParams(param: Map<String, File>?) {
        if (param == null || param.size <= 0) {
            return
        }
        // Set before adding files so that the body is sent as multipart and not as a plain form.
        isMultipart = true

        val it = param.keys

        for (cachekey in it) {
            addBodyParameter(cachekey, param[cachekey])
        }
    }
}
