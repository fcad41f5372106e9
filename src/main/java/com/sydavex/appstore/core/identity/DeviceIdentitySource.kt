/*
 * Kinds of device identifier sources.
 */
package com.sydavex.appstore.core.identity

enum class DeviceIdentitySource { OEM_PERSISTENT, ANDROID_ID, INSTALLATION_ID }
