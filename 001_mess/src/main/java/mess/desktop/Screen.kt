/*
 * Lists the app's screens: login, or main with its client, store and optional updater.
 */
package mess.desktop

import mess.client.ChatStore
import mess.client.MessApi
import mess.client.Updater

sealed interface Screen {
    data object Login : Screen
    class Main(val api: MessApi, val store: ChatStore, val updater: Updater? = null) : Screen
}
