package mess.client

/** A source to upload, read by offset. */
interface UploadSource {
    val name: String
    val size: Long
    val mime: String
    /**
     * Length is an Int, so one read stays below Int.MAX_VALUE bytes while size is a Long.
     */
    suspend fun read(offset: Long, length: Int): ByteArray?

    /** SHA-256 of the whole source. Null = unknown. */
    suspend fun sha256(): String? = null

    /** Preview of the media. Null = none. */
    suspend fun preview(): Preview? = null
}
