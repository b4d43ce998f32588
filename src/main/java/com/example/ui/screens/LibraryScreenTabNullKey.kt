/*
 * Maps every tab item to null, whatever value is passed.
 */
package com.example.ui.screens

object LibraryScreenTabNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
