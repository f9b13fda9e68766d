/*
 * Gives a URL's last path segment without its query or fragment: a/b.apk?v=2 gives b.apk.
 */
package com.common.app.utils

object UrlUtils {
    fun getFileName(url: String) = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
}
