/*
 * Builds the apk folder path, with a trailing slash, on each read.
 */
package com.pelledex.hls.entity

import com.pelledex.hls.app.AppApplication

object Constant {
    val PATH_APK: String
        get() = "${AppApplication.getInstance().getExternalFilesDir("apk")}/"
}
