package mess.ui

/**
 * The icon state of a file card: download, loading with progress,
 * ready, or gone.
 */
sealed interface FileIcon {
    data object Ready : FileIcon
    data object Gone : FileIcon
    data object Download : FileIcon
    /**
     * The only state that carries data; two Loading values are equal when their progress is equal.
     */
    data class Loading(val progress: Float) : FileIcon
}
