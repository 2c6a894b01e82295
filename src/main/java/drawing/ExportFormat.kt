package drawing

/** BITMAP is captured as PNG, JPEG as JPEG. */
enum class ExportFormat { BITMAP, JPEG }
