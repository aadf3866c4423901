/*
 * Fetches the contact list from the API and puts it into Compose state, replacing the previous
 * list.
 */
package mess.desktop.ui

import androidx.compose.runtime.MutableState

import mess.client.MessApi
import mess.shared.ContactDto

class LoadContacts(
    private val api: MessApi,
    private val contacts: MutableState<List<ContactDto>>,
) {
    suspend operator fun invoke() {
        contacts.value = api.contacts()
    }
}
