package mess.client

/** Stores and loads a serialized chat snapshot. */
interface ChatCache {
    /**
     * Null means no snapshot could be loaded; callers must handle that case.
     */
    suspend fun read(): String?
    suspend fun write(snapshot: String)
}
