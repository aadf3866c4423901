package mess.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import mess.shared.ChatDto
import mess.shared.ChatSettingsRequest
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.UpdateProfileRequest
import mess.shared.UserDto

/**
 * Client-side store for the own profile, the chat list and per-chat drafts.
 */
class ChatStore(private val api: MessApi) {

    /**
     * Null until a profile is first assigned.
     */
    private val _profile = MutableStateFlow<UserDto?>(null)
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    private val _drafts = MutableStateFlow<Map<Long, String>>(emptyMap())

    /** Keep one chat's draft: empty/blank text clears it. */
    public fun setDraft(chatId: Long, text: String) {
        // The update lambda may rerun if another caller changes the map first. Removing blank text
        // keeps blank strings out of the map.
        _drafts.update { drafts ->
            if (text.isBlank()) drafts - chatId else drafts + (chatId to text)
        }
    }

    // Chat-list settings: each RPC returns the server's fresh ChatDto, which replaces
    // the matching list entry before the list is re-sorted by chatOrder.
    suspend fun pin(chatId: Long, pinned: Boolean) {
        applySettings(chatId, ChatSettingsRequest(pinned = pinned))
    }

    suspend fun archive(chatId: Long, archived: Boolean) {
        applySettings(chatId, ChatSettingsRequest(archived = archived))
    }

    suspend fun mute(chatId: Long, hours: Int) {
        applySettings(chatId, ChatSettingsRequest(muteHours = hours))
    }

    private suspend fun applySettings(chatId: Long, request: ChatSettingsRequest) {
        val updated = api.chatSettings(chatId, request)
        // map only swaps an existing entry, so a chat missing from the list stays missing.
        // Re-sorting is needed because a changed pinned or archived flag can move the chat.
        _chats.update { chats -> chats.map { if (it.id == chatId) updated else it }.sortedWith(chatOrder) }
    }

    /** Own profile editing. */
    suspend fun updateProfile(displayName: String? = null, bio: String? = null) {
        // The profile is assigned only after the call returns, so a failed call leaves the old
        // value.
        _profile.value = api.updateProfile(UpdateProfileRequest(displayName, bio))
        requestRefresh()
    }

    /** Upload [picture] and set it as the new avatar. */
    suspend fun setAvatar(picture: UploadSource) {
        // The upload must finish first because setAvatar needs its file id. If setAvatar throws,
        // the old profile stays.
        val file = api.upload(picture)
        _profile.value = api.setAvatar(file.id)
        requestRefresh()
    }

    suspend fun removeAvatar() {
        _profile.value = api.removeAvatar()
        requestRefresh()
    }

    /** The server's Google sign-in configuration. */
    suspend fun googleConfig(): GoogleConfigDto = api.googleConfig()

    suspend fun linkGoogle(credential: GoogleCredential) {
        _profile.value = api.linkGoogle(credential)
    }

    suspend fun unlinkGoogle() {
        _profile.value = api.unlinkGoogle()
    }

    /** Group-chat branding; the returned chat goes through replaceChat. */
    suspend fun setGroupAvatar(chatId: Long, picture: UploadSource) {
        val file = api.upload(picture)
        replaceChat(api.setGroupAvatar(chatId, file.id))
    }

    suspend fun renameGroup(chatId: Long, title: String) {
        replaceChat(api.renameChat(chatId, title))
    }
}
