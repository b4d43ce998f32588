/*
 * Content-type function that gives every item a null content type.
 */
package com.example.ui.screens

object NoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
