/*
 * Turns server errors, timestamps, file sizes, durations and message records into Russian display
 * strings for the chat client. Every time helper converts epoch milliseconds through the system
 * default zone and compares against the current clock, so results depend on when they are called.
 * Chat previews flow through previewOf: system records go to systemText, which decodes a JSON
 * event, and other messages are built from previewSender plus previewBody. Author names are looked
 * up in the chat's member list, with the current user shown as "Вы". The formatters and the JSON
 * decoder are shared, but no state changes between calls.
 */
package mess.client

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.FileDto
import mess.shared.FileStatus
import mess.shared.MessageDto
import mess.shared.MessageKind
import mess.shared.SystemEvent

/**
 * Russian locale supplies the month and weekday names used by the date formatters below.
 */
private val ru = Locale.forLanguageTag("ru")

/** Понятный человеку текст ошибки. [ApiError.code] — код ошибки с сервера. */
fun describe(e: Throwable): String = when (e) {
    is ApiError -> when (e.code) {
        "invalid_credentials" -> "Неверный логин или пароль"
        "login_taken" -> "Этот логин уже занят"
        "invalid_login" -> "Логин: 3–32 символа, латиница, цифры и _"
        "weak_password" -> "Пароль должен быть не короче 8 символов"
        "account_disabled" -> "Аккаунт заблокирован"
        "invalid_invite" -> "Код приглашения неверный, истёк или уже использован"
        "quota_exceeded" -> "Закончилось место (лимит 20 ГБ)"
        "file_too_large" -> "Файл больше 2 ГБ"
        "file_expired" -> "Срок хранения файла истёк"
        "invalid_google_token" -> "Google не подтвердил вход, попробуйте ещё раз"
        "invalid_google_ticket" -> "Время на завершение вышло, войдите через Google ещё раз"
        "own_invite" -> "Это ваш собственный код"
        "google_disabled" -> "Вход через Google на этом сервере не настроен"
        "admin_only" -> "Это может только администратор"
        "not_a_contact" -> "Можно добавлять только своих контактов"
        "google_taken" -> "Этот аккаунт Google уже привязан к другому пользователю"
        "google_only" -> "Аккаунт входит только через Google, отвязать нельзя"
        else -> e.message ?: "Ошибка ${e.status}"
    }
    is ConnectException, is UnknownHostException,
    is SocketTimeoutException, is UnresolvedAddressException ->
        "Нет связи с сервером"
    else -> e.message ?: e::class.simpleName.orEmpty()
}

/**
 * A getter, so the default zone is read again on every use rather than fixed once.
 */
private val zone: ZoneId get() = ZoneId.systemDefault()

private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
private val dateFormat = DateTimeFormatter.ofPattern("d MMM", ru)
private val fullFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)
private val weekdayFormat = DateTimeFormatter.ofPattern("EEE", ru)

fun timeOf(epochMillis: Long): String =
    timeFormat.format(Instant.ofEpochMilli(epochMillis).atZone(zone))

/** Короткая отметка времени: сегодня — время, неделя — день, год — дата. */
fun shortWhen(epochMillis: Long): String {
    val moment = Instant.ofEpochMilli(epochMillis).atZone(zone)
    val day = moment.toLocalDate()
    val today = LocalDate.now(zone)
    return when {
        day == today -> timeFormat.format(moment)
        // Covers the six days before today: if today is the 10th, the 4th through 9th show a
        // weekday, and the 3rd falls through to the date branches.
        day.isAfter(today.minusDays(7)) -> weekdayFormat.format(moment)
        day.year == today.year -> dateFormat.format(moment)
        else -> DateTimeFormatter.ofPattern("dd.MM.yy").format(moment)
    }
}

/**
 * Muted only while mutedUntil is still in the future; null means not muted.
 */
val ChatDto.isMuted get() = mutedUntil?.let { it > System.currentTimeMillis() } ?: false

fun dayOf(epochMillis: Long): LocalDate =
    Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

/**
 * Compares by equality against today and yesterday, both computed at call time in the default
 * zone.
 */
fun dayLabel(day: LocalDate): String = when (day) {
    LocalDate.now(zone) -> "Сегодня"
    LocalDate.now(zone).minusDays(1) -> "Вчера"
    else -> fullFormat.format(day)
}

fun humanSize(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var size = bytes.toDouble()
    var unit = 0
    // Divides by 1024 until below 1024 or at ГБ: 1536 gives 1.5 КБ, and 5 TiB stays in ГБ as
    // 5120.0 ГБ.
    while (size >= 1024 && unit < units.lastIndex) {
        size /= 1024
        unit++
    }
    // Plain bytes print as the exact integer; larger units use one decimal formatted with the
    // default locale.
    return if (unit == 0) "$bytes Б" else "%.1f %s".format(size, units[unit])
}

/** Сколько ещё будет храниться файл. */
fun expiresIn(epochMillis: Long?): String {
    if (epochMillis == null) return "хранится бессрочно"
    // Division rounds down, so 59 minutes left gives 0 hours, which is then shown as 1 ч, and a
    // time passed less than an hour ago gives -1, expired.
    val hours = Math.floorDiv(epochMillis - System.currentTimeMillis(), 3_600_000)
    // From 24 hours on, days round up: 30 hours left gives (30 + 23) / 24 = 2 дн.
    return when {
        hours < 0 -> "срок хранения истёк"
        hours < 24 -> "ещё ${hours.coerceAtLeast(1)} ч"
        else -> "ещё ${(hours + 23) / 24} дн."
    }
}

/** «был(а) 5 мин. назад» / «был(а) вчера в 18:40». */
fun lastSeenText(online: Boolean, lastSeenAt: Long?): String = when {
    online -> "в сети"
    lastSeenAt == null -> "был(а) давно"
    else -> {
        // Whole minutes, truncated; a timestamp in the future gives a negative value and so reads
        // as "только что".
        val minutes = (System.currentTimeMillis() - lastSeenAt) / 60_000
        val then = Instant.ofEpochMilli(lastSeenAt).atZone(zone)
        val today = LocalDate.now(zone)
        when {
            minutes < 1 -> "был(а) только что"
            minutes < 60 -> "был(а) $minutes мин. назад"
            // Past the first hour, the wording depends on the calendar day: same day shows the
            // clock time, the previous day adds "вчера", anything older shows the date.
            then.toLocalDate() == today -> "был(а) в ${timeFormat.format(then)}"
            then.toLocalDate() == today.minusDays(1) -> "был(а) вчера в ${timeFormat.format(then)}"
            else -> "был(а) ${DateTimeFormatter.ofPattern("dd.MM.yy").format(then)}"
        }
    }
}

/** Длительность: 0:07, 1:23, 1:02:05. */
fun durationText(ms: Long): String {
    // Sub-second remainder is dropped; 3 725 000 ms gives 3725 s, so h = 1, m = 62 % 60 = 2, s =
    // 5, shown as 1:02:05.
    val total = ms / 1000
    val h = total / 3600
    val m = total / 60 % 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Expired either by server status or by an expiry time that has already passed on the local clock.
 */
fun FileDto.isExpired() =
    status == FileStatus.EXPIRED || (expiresAt?.let { it < System.currentTimeMillis() } ?: false)

/**
 * Unknown keys are ignored, so extra fields in an event do not make decoding fail.
 */
private val json = Json { ignoreUnknownKeys = true }

/** Текст системной записи группы: кто и что сделал. */
fun systemText(raw: String, chat: ChatDto, meId: Long): String {
    // Text that fails to decode yields an empty string instead of an exception; unknown event
    // names below also yield "".
    val event = runCatching { json.decodeFromString(SystemEvent.serializer(), raw) }.getOrNull()
        ?: return ""
    val names = event.userIds.joinToString { nameOf(meId, chat, it) }
    // Uses the second-person verb when the actor is the current user, otherwise the actor's name
    // with the third-person verb.
    fun did(you: String, other: String) =
        if (event.actorId == meId) "Вы $you" else nameOf(meId, chat, event.actorId) + " $other"
    return when (event.event) {
        "created" -> did("создали", "создал(а)") + " группу «${event.title}»"
        "member_left" -> did("покинули", "покинул(а)") + " группу"
        "members_added" -> did("добавили", "добавил(а)") + ": $names"
        "member_removed" -> did("удалили", "удалил(а)") + ": $names"
        "title_changed" -> did("переименовали", "переименовал(а)") + " группу в «${event.title}»"
        else -> ""
    }
}

/** Краткий предпросмотр сообщения. */
fun previewOf(message: MessageDto, chat: ChatDto, meId: Long, withSender: Boolean = true): String {
    if (message.kind == MessageKind.SYSTEM) return systemText(message.text, chat, meId)
    // A null sender means no prefix and no colon.
    val prefix = if (withSender) previewSender(message, chat, meId)?.plus(": ").orEmpty() else ""
    return prefix + previewBody(message)
}

/** Чьё сообщение: «Вы» или имя автора в группе. Null — для сервисной записи,
 * Избранного, негрупповых чатов и неизвестного автора. */
fun previewSender(message: MessageDto, chat: ChatDto, meId: Long): String? {
    // These checks run before the "Вы" check, so the user's own messages in Saved get no prefix.
    if (message.kind == MessageKind.SYSTEM || chat.type == ChatType.SAVED) return null
    if (message.senderId == meId) return "Вы"
    // In non-group chats, only the user's own messages get a sender.
    if (chat.type != ChatType.GROUP) return null
    return chat.members.find { it.id == message.senderId }?.displayName
}

/** Текст сообщения для предпросмотра: первая непустая строка, вложения —
 * фото/видео сворачиваются в счётчик, файлы называются. */
fun previewBody(message: MessageDto): String {
    if (message.kind == MessageKind.SYSTEM) return ""
    if (message.deleted) return "Сообщение удалено"
    // A non-blank text line takes precedence over any attachments.
    val text = message.text.lineSequence().firstOrNull { it.isNotBlank() }
    if (text != null) return text
    val files = message.attachments
    // Needed before the all() checks, which are true on an empty list and would otherwise produce
    // "🖼 0 фото".
    if (files.isEmpty()) return ""
    // A list of only images or only videos collapses to a counter; any mix names each file
    // instead.
    val photos = files.all { it.mime.startsWith("image/") }
    val videos = files.all { it.mime.startsWith("video/") }
    return when {
        photos -> if (files.size == 1) "🖼 Фото" else "🖼 ${files.size} фото"
        videos -> if (files.size == 1) "📹 Видео" else "📹 ${files.size} видео"
        else -> files.joinToString { "📎 ${it.name}" }
    }
}

/** Имя автора сообщения или «Бывший участник». */
fun senderName(message: MessageDto, chat: ChatDto): String =
    chat.members.find { it.id == message.senderId }?.displayName ?: "Бывший участник"

/**
 * A null id or one not among the members gives "Участник".
 */
private fun nameOf(meId: Long, chat: ChatDto, id: Long?) =
    if (id == meId) "Вы" else chat.members.find { it.id == id }?.displayName ?: "Участник"
