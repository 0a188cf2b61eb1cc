package com.cleversolutions.ads

/**
 * How eagerly the managers load ads. The order matters: modes declared after [Optimal] make one
 * attempt per waterfall pass; [Optimal] and the modes before it make two.
 */
enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighPerformance,
    HighestPerformance,
    Manual
}
