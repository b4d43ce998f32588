/*
 * Maps any item to a null key, whatever the input is.
 */
package com.example.ui.screens

internal object SearchScreenDefaultKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
