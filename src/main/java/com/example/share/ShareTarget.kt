/*
 * Lists the destinations that ShareCardDispatcher can route a share card to.
 */
package com.example.share

enum class ShareTarget {
    INSTAGRAM_STORIES,
    WHATSAPP,
    SYSTEM_CHOOSER
}
