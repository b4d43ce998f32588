/*
 * Orders values as PanelPlanItem by ascending sortOrder; any other type throws on the cast.
 */
package com.example.data.panel

// Plans without a positive sort order are placed last.
class PanelPlanSortOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A sortOrder of 0 becomes Int.MAX_VALUE, so it sorts after 3, and two such plans tie.
        val aOrder = (a as PanelPlanItem).sortOrder.takeIf { it > 0 } ?: Int.MAX_VALUE
        val bOrder = (b as PanelPlanItem).sortOrder.takeIf { it > 0 } ?: Int.MAX_VALUE
        return aOrder compareTo bOrder
    }
}
