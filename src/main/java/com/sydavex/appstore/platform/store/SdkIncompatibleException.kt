/*
 * Signals that an app needs a higher API level than the device, and names both levels in its
 * message.
 */
package com.sydavex.appstore.platform.store

import app.download.ManifestParser

class SdkIncompatibleException(
    val appName: String,
    val requiredSdk: Int,
    val currentSdk: Int
) : Exception(
    "$appName 需要 Android ${ManifestParser.toAndroidVersion(requiredSdk)}+ (API $requiredSdk)，当前设备 Android ${ManifestParser.toAndroidVersion(currentSdk)} 暂不支持"
)
