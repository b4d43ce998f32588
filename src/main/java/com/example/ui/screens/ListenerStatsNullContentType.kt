/*
 * Gives every item a null content type, whatever the item is.
 */
package com.example.ui.screens

private val ListenerStatsNullContentType = { _: Any? -> null }
