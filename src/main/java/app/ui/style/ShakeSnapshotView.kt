package app.ui.style

/**
 * A view that ViewShaker freezes into a snapshot while it shakes, instead of giving it a layer.
 */
interface ShakeSnapshotView {
    fun setShakeSnapshot(capture: Boolean)
}
