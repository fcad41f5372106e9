/*
 * App-wide touch mode flag that notifies listeners only when the flag actually flips. The
 * copy-on-write list lets listeners add or remove themselves during a notification, and
 * addListener ignores duplicates.
 */
package com.sydavex.appstore.ui.focus

import java.util.concurrent.CopyOnWriteArrayList

object TouchModeTracker {

    private val listeners = CopyOnWriteArrayList<TouchModeListener>()

    /**
     * FocusOutlineFrame sets it on touch down; exitTouchMode is the only way to clear it.
     */
    @get:JvmName("touchModeFlag")
    var isTouchMode: Boolean = false
        private set

    fun isTouchMode(): Boolean = isTouchMode

    fun enterTouchMode() {
        if (!isTouchMode) {
            isTouchMode = true
            listeners.forEach { it.onTouchModeChanged(true) }
        }
    }

    fun exitTouchMode() {
        if (isTouchMode) {
            isTouchMode = false
            listeners.forEach { it.onTouchModeChanged(false) }
        }
    }

    fun addListener(listener: TouchModeListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: TouchModeListener) {
        listeners.remove(listener)
    }

    fun interface TouchModeListener {
        fun onTouchModeChanged(inTouchMode: Boolean)
    }
}
