package app.draw

interface DrawViewListener {
    fun onDrawStart()
    fun onDrawEnd()
    fun onTextRequested()
    fun onColorPicked(color: Int)
}
