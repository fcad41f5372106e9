/*
 * Moves focus among registered views on a key-pad-driven screen and keeps each screen's last
 * focused node in AppStorePrefs so focus can be restored later. Views are registered as nodes
 * under a key and a zone; focus changes write the key back to preferences, and focusByReason reads
 * it to pick a restore target, waiting for layout when the view has no size yet. onKeyEvent turns
 * D-pad presses into moves, checking boundary actions first, then redirects, then the nearest node
 * by geometry. A serial counter is bumped by reset, focusByReason and every key press, so delayed
 * restore callbacks from an older request see a changed token and do nothing.
 */
package com.sydavex.appstore.ui.focus

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.cache.AppStorePrefs
import app.ui.style.ViewShaker

class FocusNavigator(
    private val root: ViewGroup,
    private val preferences: AppStorePrefs,
    private val screenKey: String,
    private val debug: Boolean
) {
    companion object {
        /**
         * A candidate counts as lying in the pressed direction only if its center is more than
         * this many pixels away along that axis, so views in the same row or column are skipped.
         */
        private const val DIRECT_EPSILON = 4f
    }

    /**
     * The same key may be registered more than once; lookups by key or view always return the
     * first matching node in registration order.
     */
    data class Node(val key: String, val zone: String, val view: View)

    private val nodes = ArrayList<Node>()
    /**
     * Keyed by source key and View focus direction; the lambda is evaluated on each move, so the
     * target key can change between presses.
     */
    private val redirects = HashMap<Pair<String, Int>, () -> String?>()
    /**
     * When an entry exists for the focused key and direction, the press runs this action instead
     * of moving focus.
     */
    private val hitBoundaryActions = HashMap<Pair<String, Int>, (View) -> Unit>()
    private val focusCallbackOverrides = HashMap<View, (Boolean) -> Unit>()

    /**
     * Generation counter; posted callbacks capture its value and bail out when it has since
     * changed.
     */
    private var serial = 0
    /**
     * Held so clearPending can detach the listener if a newer request starts before layout
     * completes.
     */
    private var pendingLayoutListener: Pair<View, ViewTreeObserver.OnGlobalLayoutListener>? = null
    private var pendingFocusTask: Pair<View, Runnable>? = null

    /**
     * Returns the first registered key for this view, or null when the view is null or was never
     * registered.
     */
    fun getKeyForView(view: View?): String? {
        if (view == null) return null
        return nodes.find { it.view == view }?.key
    }

    fun registerNode(
        focusKey: String,
        zone: String,
        frame: View,
        focusCallbackOverride: ((Boolean) -> Unit)? = null,
        onFocus: (() -> Unit)? = null
    ) {
        nodes.add(Node(focusKey, zone, frame))
        // Replaces any focus listener already on the view, so a second registration of the same
        // view wins.
        frame.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                preferences.setFocus(screenKey, focusKey)
                preferences.setZoneFocus(screenKey, zone, focusKey)
                onFocus?.invoke()
                if (debug) {
                    StringBuilder()
                        .append("focus screen=").append(screenKey)
                        .append(" zone=").append(zone)
                        .append(" node=").append(focusKey)
                }
            }
            // A map entry for this view takes precedence over the callback given at registration;
            // the chosen callback runs on both gain and loss of focus.
            val override = focusCallbackOverrides[frame]
            if (override != null) {
                override(hasFocus)
            } else {
                focusCallbackOverride?.invoke(hasFocus)
            }
        }
    }

    /**
     * Registering again for the same key and direction replaces the earlier action.
     */
    fun setHitBoundaryAction(key: String, direction: Int, onHit: (View) -> Unit) {
        hitBoundaryActions[key to direction] = onHit
    }

    fun setRedirect(fromKey: String, direction: Int, targetKey: () -> String?) {
        redirects[fromKey to direction] = targetKey
    }

    fun removeZone(zone: String) {
        // Keys and views are gathered before removal because the filters read the node list that
        // the next step empties.
        val keysToRemove = nodes.filter { it.zone == zone }.map { it.key }.toSet()
        val viewsToRemove = nodes.filter { it.zone == zone }.map { it.view }
        nodes.removeAll { it.zone == zone }
        viewsToRemove.forEach { focusCallbackOverrides.remove(it) }
        // Only redirects and boundary actions whose source key was removed are dropped; redirects
        // from other keys that point at a removed key remain and fall back to geometry in
        // findNeighbor.
        redirects.keys.removeAll { it.first in keysToRemove }
        hitBoundaryActions.keys.removeAll { it.first in keysToRemove }
    }

    fun unregisterKey(key: String, direction: Int) {
        val pairKey = key to direction
        redirects.remove(pairKey)
        hitBoundaryActions.remove(pairKey)
    }

    fun reset() {
        // Bumping the serial makes any already posted restore callbacks stale before state is
        // cleared.
        serial++
        clearPending()
        nodes.clear()
        redirects.clear()
        hitBoundaryActions.clear()
        focusCallbackOverrides.clear()
    }

    fun focusByReason(reason: String, explicitKey: String? = null): Boolean {
        // The stored key is discarded when it begins with home_top_, or on the market screen when
        // it is mine, search or about, so those never receive restored focus.
        var targetKey = preferences.getFocus(screenKey)
        if (targetKey != null && targetKey.startsWith("home_top_")) {
            targetKey = null
        }
        if (screenKey == "market" && (targetKey == "mine" || targetKey == "search" || targetKey == "about")) {
            targetKey = null
        }
        if (explicitKey != null) {
            targetKey = explicitKey
        }
        
        // Fallback order: the stored or explicit key, then on the market screen tab_0 or app_0,
        // then the first node that is not a home_top_ key and not in the weather-clock or side
        // zones, then any non-home_top_ node, then any navigable node; with none, nothing is
        // focused and false is returned.
        val target = nodes.find { it.key == targetKey && isNavigable(it.view) } 
            ?: (if (screenKey == "market") {
                nodes.find { it.key == "tab_0" && isNavigable(it.view) } 
                ?: nodes.find { it.key == "app_0" && isNavigable(it.view) }
            } else null)
            ?: nodes.find { !it.key.startsWith("home_top_") && it.zone != "WEATHER_CLOCK" && it.key != "home_weather_clock" && it.zone != "SIDE" && it.zone != "SIDEBAR" && isNavigable(it.view) }
            ?: nodes.find { !it.key.startsWith("home_top_") && isNavigable(it.view) }
            ?: nodes.find { isNavigable(it.view) }
            ?: return false

        if (target.view.isFocused) {
            // An explicit request already met still makes an older one waiting for layout stale.
            if (explicitKey != null) {
                serial++
                clearPending()
            }
            val frame = target.view as? FocusOutlineFrame
            // When the target already holds focus but the frame's progress is below half,
            // applyFocusState is called again instead of requesting focus.
            if (frame != null && frame.focusProgress < 0.5f) {
                frame.applyFocusState(true, false)
            }
            return true
        }

        val currentGlobalFocus = root.findFocus()
        if (currentGlobalFocus == target.view) return true

        // Without an explicit key, a view that already holds focus is left alone, so a plain
        // restore never takes focus away from the user.
        if (currentGlobalFocus != null && explicitKey == null) {
            return true
        }

        // Each actual focus attempt gets a fresh token, and clearPending cancels any listener or
        // fallback left by the previous attempt.
        serial++
        val token = serial
        clearPending()

        // A view with a size and a window token can take focus now; if the request does not stick,
        // scheduleRestore re-checks.
        if (hasLayoutSize(target.view)) {
            focusView(target.view)
            if (!target.view.isFocused) {
                scheduleRestore(target, token, explicitKey, reason)
            }
            return true
        }

        val observer = target.view.viewTreeObserver
        // With no usable observer there is no layout event to wait for, so focus is attempted
        // immediately as in the sized case.
        if (observer == null || !observer.isAlive) {
            focusView(target.view)
            if (!target.view.isFocused) {
                scheduleRestore(target, token, explicitKey, reason)
            }
            return true
        }

        // Not laid out yet: focus once layout gives it a size, with a timed fallback.
        var completed = false
        // The completed flag is shared with the fallback below, so only whichever runs first
        // focuses the view.
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (completed) return
                // A newer request or a view that became non-navigable cancels this wait and
                // detaches the listener.
                if (token != serial || !isNavigable(target.view)) {
                    removeLayoutListener(target.view, this)
                    pendingLayoutListener = null
                    return
                }
                if (!hasLayoutSize(target.view)) return
                
                completed = true
                removeLayoutListener(target.view, this)
                pendingLayoutListener = null
                // Layout won the race, so the timed fallback is removed from the view's queue.
                pendingFocusTask?.let { (v, task) -> v.removeCallbacks(task) }
                pendingFocusTask = null

                if (target.view.isFocused) {
                    if (debug) {
                        StringBuilder()
                            .append("layout-ready already-focused reason=").append(reason)
                            .append(" node=").append(target.key)
                    }
                    return
                }

                focusView(target.view)
                if (!target.view.isFocused) {
                    scheduleRestore(target, token, explicitKey, reason)
                }
                if (debug) {
                    StringBuilder()
                        .append("layout-ready focus reason=").append(reason)
                        .append(" node=").append(target.key)
                }
            }
        }
        pendingLayoutListener = target.view to listener
        observer.addOnGlobalLayoutListener(listener)

        // Runs 250 ms later if no layout pass gave the view a size; it still checks the token, but
        // focuses without requiring a size.
        val fallback = Runnable {
            if (completed) return@Runnable
            completed = true
            removeLayoutListener(target.view, listener)
            pendingLayoutListener = null
            pendingFocusTask = null
            if (token == serial && isNavigable(target.view)) {
                focusView(target.view)
            }
        }
        pendingFocusTask = target.view to fallback
        target.view.postDelayed(fallback, 250)
        
        return true
    }

    private fun focusView(view: View): Boolean {
        if (!isNavigable(view)) return false
        if (view.isFocused) return true
        // Focus cannot reach a child while the root blocks descendants, so that setting is relaxed
        // to FOCUS_AFTER_DESCENDANTS first.
        if (root.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
            root.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        val requested = view.requestFocus()
        if (!requested && !view.isFocused) {
            // Retried through requestFocusFromTouch when the plain request fails and the view is
            // still unfocused.
            val retryRequested = view.requestFocusFromTouch()
            return retryRequested || view.isFocused
        }
        return requested || view.isFocused
    }

    // Re-checks shortly after in case the focus request did not stick.
    private fun scheduleRestore(target: Node, token: Int, explicitKey: String?, reason: String) {
        // Two checks at 32 ms and 80 ms after the attempt; each is posted on the target view and
        // uses the same token.
        val delays = longArrayOf(32, 80)
        delays.forEach { delay ->
            target.view.postDelayed({
                if (token != serial || !isNavigable(target.view)) return@postDelayed
                if (target.view.isFocused) return@postDelayed
                val currentFocus = root.findFocus()
                if (currentFocus != target.view) {
                    // Focus is taken back only if nothing holds focus or the caller named an
                    // explicit key, matching the rule in focusByReason.
                    if (currentFocus == null || explicitKey != null) {
                        focusView(target.view)
                        if (debug) {
                            StringBuilder()
                                .append("restore verified reason=").append(reason)
                                .append(" node=").append(target.key)
                                .append(" delay=").append(delay)
                        }
                    }
                }
            }, delay)
        }
    }

    private fun hasLayoutSize(view: View): Boolean {
        // A view that has not been laid out or attached has zero size or no window token and
        // cannot reliably take focus.
        return view.width > 0 && view.height > 0 && view.windowToken != null
    }

    private fun clearPending() {
        pendingLayoutListener?.let { (v, l) -> removeLayoutListener(v, l) }
        pendingLayoutListener = null
        pendingFocusTask?.let { (v, t) -> v.removeCallbacks(t) }
        pendingFocusTask = null
    }

    private fun removeLayoutListener(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
        // Failures while detaching are swallowed, since the view's observer may already be dead.
        runCatching {
            view.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
        }
    }

    fun onKeyEvent(event: KeyEvent, currentFocus: View?): Boolean {
        val isDpadKey = event.keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            || event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        if (!isDpadKey) return false
        // Key-up for D-pad keys is consumed so it does not reach default focus handling; other
        // actions pass through.
        if (event.action == KeyEvent.ACTION_UP) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }

        // Any D-pad press makes pending restore callbacks from an earlier focusByReason stale.
        serial++
        val current = nodes.find { it.view == currentFocus }
            ?: nodes.find { it.view.hasFocus() }
            ?: return focusByReason("direction-no-current")

        if (debug) {
            StringBuilder()
                .append("handle: screen=").append(screenKey)
                .append(" currentFocus=").append(currentFocus)
                .append(" currentKey=").append(current.key)
                .append(" dir=").append(direction)
        }

        val boundary = hitBoundaryActions[current.key to direction]
        if (boundary != null) {
            if (debug) {
                StringBuilder()
                    .append("hit boundary: screen=").append(screenKey)
                    .append(" currentKey=").append(current.key)
                    .append(" dir=").append(direction)
            }
            // Holding a key repeats the event, but the boundary action runs only on the first
            // press while all repeats are still consumed.
            if (event.repeatCount == 0) boundary(current.view)
            return true
        }

        val next = findNeighbor(current, direction)
            ?: run {
                if (debug) {
                    StringBuilder()
                        .append("resolve null: screen=").append(screenKey)
                        .append(" currentKey=").append(current.key)
                        .append(" dir=").append(direction)
                }
                // No neighbor in that direction: the press is consumed and focus stays put.
                return true
            }

        // While a key is held, focus moves within the current zone only; the move across zones
        // needs a fresh press.
        if (event.repeatCount > 0 && next.zone != current.zone) return true
        if (debug) {
            StringBuilder()
                .append("move screen=").append(screenKey)
                .append(" from=").append(current.zone).append('/').append(current.key)
                .append(" to=").append(next.zone).append('/').append(next.key)
                .append(" direction=").append(direction)
                .append(" repeat=").append(event.repeatCount)
        }
        ViewShaker.stopShake(current.view)
        focusView(next.view)
        return true
    }

    private fun findNeighbor(current: Node, direction: Int): Node? {
        // A redirect wins when its target key is registered and navigable; a missing home_all_apps
        // target falls to home_slot_5, and any other miss falls through to geometry.
        val redirectKey = redirects[current.key to direction]?.invoke()
        if (redirectKey != null) {
            val targetNode = nodes.find { it.key == redirectKey && isNavigable(it.view) }
            if (targetNode != null) return targetNode
            if (redirectKey == "home_all_apps") {
                nodes.find { it.key == "home_slot_5" && isNavigable(it.view) }?.let { return it }
            }
        }

        val currentCenter = computeCenter(current.view)
        val cx = currentCenter.first
        val cy = currentCenter.second

        // Nearest candidate along the direction; offset across it is weighted more heavily.
        return nodes.asSequence()
            .filter { it !== current && isNavigable(it.view) }
            .mapNotNull { candidate ->
                val center = computeCenter(candidate.view)
                val dx = center.first - cx
                val dy = center.second - cy
                val inDirection = when (direction) {
                    View.FOCUS_LEFT -> dx < -DIRECT_EPSILON
                    View.FOCUS_RIGHT -> dx > DIRECT_EPSILON
                    View.FOCUS_UP -> dy < -DIRECT_EPSILON
                    View.FOCUS_DOWN -> dy > DIRECT_EPSILON
                    else -> false
                }
                if (!inDirection) return@mapNotNull null
                val horizontal = direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT
                // For left or right, horizontal is true, so distance is |dx| and penalty |dy|.
                // Example moving right from (100,100): a node at (300,100) scores 200, one at
                // (180,150) scores 80 + 50 × 2.15 = 187.5 and wins.
                val directionDistance = if (horizontal) kotlin.math.abs(dx) else kotlin.math.abs(dy)
                val alignmentPenalty = if (horizontal) kotlin.math.abs(dy) else kotlin.math.abs(dx)
                candidate to (directionDistance + alignmentPenalty * 2.15f)
            }
            .minByOrNull { it.second }
            ?.first
    }

    // Center of the view in the coordinates of root.
    private fun computeCenter(view: View): Pair<Float, Float> {
        // Starts from the view's position in its parent and adds each ancestor's offset up to
        // root. Example: left 10 and width 40 give x 30; a parent at left 100 makes it 130.
        var x = view.left + view.width / 2f
        var y = view.top + view.height / 2f
        var parent = view.parent as? View
        while (parent != null && parent !== root) {
            x += parent.left
            y += parent.top
            parent = parent.parent as? View
        }
        return x to y
    }

    /**
     * Requires the view itself to be visible, enabled, focusable and to have a parent; ancestors'
     * visibility is not checked.
     */
    private fun isNavigable(view: View): Boolean = view.visibility == View.VISIBLE && view.isEnabled && view.isFocusable && view.parent != null

    /**
     * Like the other lookups here, returns only nodes that are currently navigable, so a
     * registered but hidden key reports as absent.
     */
    fun findNodeByKey(key: String): Node? = nodes.find { it.key == key && isNavigable(it.view) }
    fun containsFocusableKey(key: String): Boolean = nodes.any { it.key == key && isNavigable(it.view) }
    fun getFocusableNodes(): List<Node> = nodes.filter { isNavigable(it.view) }
}
