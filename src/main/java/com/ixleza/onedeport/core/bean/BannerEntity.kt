/*
 * One banner item; GlideImageLoader casts each path to this and loads its ad_code.
 */
package com.ixleza.onedeport.core.bean

data class BannerEntity(var ad_code: String, var ad_link: String, var cid: String)
