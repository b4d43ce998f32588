/*
 * Always returns null, whatever argument it gets; being an object, one shared instance serves
 * every caller.
 */
package com.example.ui.components

// Default content type: every item gets null.
object LocalOutputNullContentType : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
