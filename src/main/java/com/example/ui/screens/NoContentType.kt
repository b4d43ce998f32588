/*
 * Content-type function that gives null for every item.
 */
package com.example.ui.screens

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
