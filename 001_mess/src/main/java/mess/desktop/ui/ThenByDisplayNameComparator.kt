package mess.desktop.ui

import kotlin.comparisons.compareValues

import mess.shared.MemberDto

/** Falls back to display-name order for ties. */
internal class ThenByDisplayNameComparator(
    private val previous: Comparator<MemberDto>,
) : Comparator<MemberDto> {
    override fun compare(a: MemberDto, b: MemberDto): Int {
        val pc = previous.compare(a, b)
        // Any non-zero result from previous wins, so names only order members that previous treats
        // as equal.
        if (pc != 0) return pc
        // Lowercasing ignores case, e.g. "anna" sorts before "Boris", and equal names return 0.
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
