/*
 * Maps every item to null, ignoring whatever value is passed.
 */
package com.example.ui.screens

object LibraryScreenNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
