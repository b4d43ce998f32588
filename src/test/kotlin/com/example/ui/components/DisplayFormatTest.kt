package com.example.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class DisplayFormatTest {
    @Test
    fun titlesDurationsAndStorageFormatForDisplay() {
        assertEquals("Meu Som Ao Vivo", formatDisplayTitle("  Meu_Som   Ao__Vivo.MP3 "))
        assertEquals("Vol. 2", "Vol. 2".formatDisplayTitle())
        assertEquals("", formatDisplayTitle(".flac"))

        assertEquals("0:00", formatDurationMs(999))
        assertEquals("3:07", formatDurationMs(187_000))
        assertEquals("1:02:05", formatDurationMs(3_725_000))

        assertEquals("0 MB", formatStorageBytes(0))
        assertEquals("350 MB", formatStorageBytes(350L * 1024 * 1024 + 10))
        assertEquals("1,0 GB", formatStorageBytes(1024L * 1024 * 1024))
    }
}
