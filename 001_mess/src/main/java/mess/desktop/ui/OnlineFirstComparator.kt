package mess.desktop.ui

import kotlin.comparisons.compareValues

import mess.shared.MemberDto

/** Online sorts before offline. */
internal class OnlineFirstComparator : Comparator<MemberDto> {
    /**
     * Swapping the arguments ranks true first, and two members with the same flag compare as 0.
     */
    override fun compare(a: MemberDto, b: MemberDto): Int =
        compareValues(b.online, a.online)
}
