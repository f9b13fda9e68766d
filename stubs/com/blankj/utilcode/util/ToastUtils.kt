// Stand-in for AndroidUtilCode's toast helper: the served library loads AppCompat's activities to show a toast, which this build doesn't carry. Shows text as a short Toast.
package com.blankj.utilcode.util

import android.app.ActivityThread
import android.widget.Toast

object ToastUtils {
    /**
     * Shows the toast on the calling thread, unlike AndroidUtilCode, which posts it to the main
     * thread.
     */
    @JvmStatic
    fun showShort(text: CharSequence) = Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show()
}
