/*
 * Delegates Google unlinking to the store and returns the result of its suspend call.
 */
package mess.desktop.ui

import mess.client.ChatStore

internal suspend fun unlinkGoogle(store: ChatStore) = store.unlinkGoogle()
