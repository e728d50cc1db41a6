/*
 * String constants kept in a companion object, so callers read them as Constant.NAME without
 * creating an instance.
 */
package com.ixleza.onedeport.core.bean

class Constant {

    companion object {

        //正式
        val BASE_URL = ""

        val SP_NAME="whcxy_kly"
        val TOKEN="cxy_token"
        val IS_LOGIN="first_login"
        val IS_ERROR="is_error"


    }
}
