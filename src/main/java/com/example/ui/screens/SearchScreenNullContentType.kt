/*
 * Returns null for any item, so every item shares one content type.
 */
package com.example.ui.screens

private object SearchScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
