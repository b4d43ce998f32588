/*
 * Compares with the supplied thenBy comparator first, then by ascending durationDays.
 */
package com.example.data.panel

class PanelPlanDurationComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val order = thenBy.compare(a, b)
        // Only ties reach here, so with equal thenBy results, 7 days sorts before 30.
        if (order != 0) return order
        return (a as PanelPlanItem).durationDays compareTo (b as PanelPlanItem).durationDays
    }
}
