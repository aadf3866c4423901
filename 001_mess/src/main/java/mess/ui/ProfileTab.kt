package mess.ui

import mess.shared.SharedKind

/** The profile sections. Members first, then shared media. */
enum class ProfileTab(val label: String, val kind: SharedKind?) {
    /**
     * Null kind: this tab is not backed by any shared-media category.
     */
    MEMBERS("Участники", null),
    MEDIA("Медиа", SharedKind.MEDIA),
    FILES("Файлы", SharedKind.FILES),
    LINKS("Ссылки", SharedKind.LINKS),
}
