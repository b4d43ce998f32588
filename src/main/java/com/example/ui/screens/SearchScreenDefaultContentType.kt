/*
 * Returns null for every item, so all items share one content type.
 */
package com.example.ui.screens

internal object SearchScreenDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
