package app.draw

interface OnZoomListener {
    fun onZoomChanged(scale: Float, offsetX: Float, offsetY: Float)
}
