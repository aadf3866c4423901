package mess.desktop

/**
 * Версия клиента: [CODE] — номер сборки, [NAME] — отображаемая версия.
 */
object AppVersion {
    /**
     * CODE and NAME are separate constants, so a release must update both.
     */
    const val CODE: Int = 8
    const val NAME: String = "1.8"
}
