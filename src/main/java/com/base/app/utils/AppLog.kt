/*
 * Sends info and debug messages to the Android log under one fixed tag.
 */
package com.base.app.utils

import android.util.Log

object AppLog {
    private const val TAG = "AppLog"

    fun info(msg: String) { Log.i(TAG, msg) }

    fun debug(msg: String) { Log.d(TAG, msg) }
}
