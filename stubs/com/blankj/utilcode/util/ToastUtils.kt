// Stand-in for AndroidUtilCode's toast helper in the form x(text), which the served library lacks: shows text as a short Toast.
package com.blankj.utilcode.util

import android.app.ActivityThread
import android.widget.Toast

object ToastUtils {
    @JvmStatic
    fun x(text: CharSequence) = Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show()
}
