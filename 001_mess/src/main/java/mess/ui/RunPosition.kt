package mess.ui

/** Neighbour-adjacency flags for a bubble's shape in a run. */
data class RunPosition(val joinedAbove: Boolean, val joinedBelow: Boolean)
