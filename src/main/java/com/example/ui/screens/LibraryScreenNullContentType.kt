/*
 * Maps every item to a null content type, ignoring its argument.
 */
package com.example.ui.screens

object LibraryScreenNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
