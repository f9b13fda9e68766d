/*
 * Events for download progress in percent and for download failure.
 */
package com.pelledex.hls.entity

data class UpgradeDownloadEvent(val progress: Int)

class UpgradeFailEvent
