/*
 * Handle returned by CASHandler scheduling; cancel removes the pending task.
 */
package com.cleversolutions.basement

fun interface CASJob {
    fun cancel()
}
