/*
 * One shared OkHttp client runs blocking GET requests. downloadFile returns the response body
 * still open, so the caller must close it.
 */
package com.pelledex.hls.data

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class VideoApi private constructor() {
    companion object {
        private val INSTANCE = VideoApi()

        fun getInstance() = INSTANCE
    }

    private val client = OkHttpClient()

    fun downloadFile(url: String): ResponseBody {
        // execute blocks the calling thread, so this must run off the main thread.
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        // On a non-2xx status the response is closed here before the throw, so callers never hold
        // it.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for $url")
        }
        return response.body!!
    }
}
