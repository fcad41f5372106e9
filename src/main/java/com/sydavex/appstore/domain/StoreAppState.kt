/*
 * Install and download states an app shows in the store.
 */
package com.sydavex.appstore.domain

enum class StoreAppState { NOT_INSTALLED, PENDING_INSTALL, DOWNLOADING, INSTALLING, INSTALLED, UPDATE }
