/*
 * Drives a WebSocket session of JSON-encoded WsEvent messages: onOpen runs first with a send
 * function, then each incoming text frame is decoded and handed to onEvent until the channel
 * closes.
 */
package mess.client

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import mess.shared.WsEvent

internal suspend fun DefaultClientWebSocketSession.runEvents(
    api: MessApi,
    onOpen: suspend (send: suspend (WsEvent) -> Unit) -> Unit,
    onEvent: suspend (WsEvent) -> Unit,
) {
    // onOpen получает функцию отправки через эту же сессию сокета.
    onOpen { event -> send(Frame.Text(api.json.encodeToString(WsEvent.serializer(), event))) }

    for (frame in incoming) {
        if (frame is Frame.Text) {
            // Frames that fail to decode are dropped silently and the loop continues; non-text
            // frames are skipped as well.
            val event = runCatching {
                api.json.decodeFromString(WsEvent.serializer(), frame.readText())
            }.getOrNull() ?: continue
            onEvent(event)
        }
    }
}
