/*
 * Declares UpInfo on a companion object, so it is called without an instance.
 */
package com.ixleza.onedeport.helper

class AppDataHelper {

    companion object {
        fun UpInfo(){
        }
    }

}
