package mess.client

/** Превью медиа: jpeg, размеры и длительность в мс. */
class Preview(val jpeg: ByteArray?, val width: Int?, val height: Int?, val durationMs: Long? = null)
