package com.ixleza.onedeport.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class GetPhotoPath {
    companion object {
        /**
         * The file path behind a picked image: a file Uri gives its path, a content Uri the
         * media DATA column; null when neither is known.
         */
        fun getPath(context: Context, uri: Uri?): String? {
            if (uri == null) return null
            if ("file" == uri.scheme) return uri.path
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0)
            }
            return null
        }
    }
}
