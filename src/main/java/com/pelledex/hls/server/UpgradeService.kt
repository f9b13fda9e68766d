/*
 * Downloads one or more APK files in the background and opens the system installer for each
 * finished file. Callers go through start, which puts the URL in an intent extra. onStartCommand
 * splits a "|"-joined list and calls downloadApk for each entry. Each download runs on the io
 * scheduler: createApkFile replaces any old file, the body is streamed to disk while progress
 * events are posted, and the path is delivered on the main thread, where an install intent is
 * started. The downloading flag is shared by onStartCommand and the subscriber callbacks; while it
 * is set, new start requests only show a toast.
 */
package com.pelledex.hls.server

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder

import androidx.core.content.FileProvider

import com.base.app.utils.AppLog
import com.base.lib.bus.EventDispatcher
import com.common.app.utils.UrlUtils

import com.blankj.utilcode.util.ToastUtils
import com.pelledex.hls.app.AppApplication
import com.pelledex.hls.data.VideoApi
import com.pelledex.hls.entity.Constant
import com.pelledex.hls.entity.UpgradeDownloadEvent
import com.pelledex.hls.entity.UpgradeFailEvent

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

class UpgradeService : Service() {

    companion object {

        /**
         * Extra key that start writes and onStartCommand reads, so the two must match.
         */
        private val URL_KEY = "URL"

        /**
         * A null url still starts the service, but onStartCommand then skips all work.
         */
        fun start(context: Context, url: String?) {
            val intent = Intent(context, UpgradeService::class.java)
            intent.putExtra(URL_KEY, url)

            context.startService(intent)
        }
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    var currentUrl: String? = null
    var downloading: Boolean = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)
        currentUrl = intent?.getStringExtra(URL_KEY)
        if (currentUrl != null) {
            AppLog.info("============>>> onStartCommand = $currentUrl")
            if (downloading) {
                ToastUtils.showShort("正在下载中...")
            } else if (currentUrl!!.contains("|")) {
                // For "a.apk|b.apk" this gives two entries, and both downloads are launched one
                // after another without waiting for each other.
                val urls = currentUrl!!.split("|")

                urls.forEach {
                    downloadApk(it)
                }
            } else {
                downloadApk(currentUrl!!)
            }

        }
        return result
    }


    /**
     * Creates the missing parent directories first, then an empty file. Exceptions are printed and
     * swallowed, and createApkFile ignores the returned path.
     */
    fun ensureFileExists(file: File): String {

        try {
            if (file.parentFile.exists()) {
                AppLog.debug("----- 创建文件" + file.absolutePath)
                file.createNewFile()
                return file.absolutePath
            } else {
                file.parentFile.mkdirs()
                file.createNewFile()
                AppLog.debug("----- 创建文件" + file.absolutePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    fun createApkFile(url: String): File {
        // The name is taken from the url, so urls with the same file name map to the same path
        // under Constant.PATH_APK.
        val outFile = "${Constant.PATH_APK}${UrlUtils.getFileName(url)}"
        val file = File(outFile)
        // Deleting a leftover file makes each download start from an empty file.
        if (file.exists()) {
            file.delete()
        }
        AppLog.info("==========>>>> apk 创建下载 = $outFile")
        ensureFileExists(file)
        return file
    }

    fun downloadApk(url: String) {
        ToastUtils.showShort("开始下载...")
        downloading = true

        // just(null) only triggers the chain, so the blocking network and file work inside map
        // runs on the io thread.
        Observable.just<Any>(null).observeOn(Schedulers.io()).map(Func1<Any, String> {
            val file = createApkFile(url)
            val body = VideoApi.getInstance().downloadFile(url)
            // contentLength can be -1 when the size is unknown; the check below then skips
            // progress events.
            val total = body.contentLength()

            var sum: Long = 0
            val buf = ByteArray(4 * 1024)
            var inputStream: InputStream? = null
            var fileOutputStream: OutputStream? = null

            try {
                inputStream = body.byteStream()
                fileOutputStream = FileOutputStream(file)


                while (true) {
                    val bytesRead = inputStream.read(buf)
                    if (bytesRead == -1) {
                        break
                    }

                    fileOutputStream.write(buf, 0, bytesRead)
                    sum += bytesRead.toLong()
                    if (total <= 0) continue

                    // Multiplying before dividing keeps integer precision; for example, 2048 of
                    // 8192 bytes gives 25. The Long math avoids overflow on large files.
                    val progress = (sum * 100 / total).toInt()
                    EventDispatcher.getDefault().post(UpgradeDownloadEvent(progress))
                }
                fileOutputStream.flush()
                return@Func1 file.absolutePath
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    fileOutputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String>() {
            override fun onCompleted() {
                downloading = false
            }

            // Any exception thrown in map, from the network or from disk, arrives here on the main
            // thread.
            override fun onError(e: Throwable) {
                EventDispatcher.getDefault().post(UpgradeFailEvent())
                downloading = false
            }

            override fun onNext(t: String?) {
                val intent = Intent(Intent.ACTION_VIEW)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(FileProvider.getUriForFile(AppApplication.getInstance(), "com.zhpphls.maotaovideo.vmFileProvider", File(t)), "application/vnd.android.package-archive")
                    // A service has no activity task, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    intent.setDataAndType(Uri.fromFile(File(t)), "application/vnd.android.package-archive")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            }
        })
    }

}
