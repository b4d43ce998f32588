/*
 * Defines a fixed set of card colour themes. Each theme has an id, a display label, and colour
 * ints for three background levels, two accents, the card surface and the pill. Callers pick a
 * theme by enum constant or by its id.
 */
package com.example.share

enum class ShareCardStyle(
    val id: String,
    val label: String,
    val bgTop: Int,
    val bgMid: Int,
    val bgBottom: Int,
    val accentPrimary: Int,
    val accentSecondary: Int,
    val cardSurface: Int,
    val pillTint: Int
) {
    SAPPHIRE(
        id = "sapphire",
        label = "Safira Up",
        bgTop = 0xFF0F2D6B.toInt(),
        bgMid = 0xFF0A1530.toInt(),
        bgBottom = 0xFF050914.toInt(),
        accentPrimary = 0xFF2563EB.toInt(),
        accentSecondary = 0xFF38BDF8.toInt(),
        cardSurface = 0xD60D172E.toInt(),
        pillTint = 0xFF60A5FA.toInt()
    ),
    NEON_NIGHT(
        id = "neon",
        label = "Neon Noite",
        bgTop = 0xFF073B3A.toInt(),
        bgMid = 0xFF081C24.toInt(),
        bgBottom = 0xFF04090F.toInt(),
        accentPrimary = 0xFF10B981.toInt(),
        accentSecondary = 0xFF34D399.toInt(),
        cardSurface = 0xD9081820.toInt(),
        pillTint = 0xFF34D399.toInt()
    ),
    PAREDAO_FIRE(
        id = "paredao",
        label = "Paredão",
        bgTop = 0xFF6B152C.toInt(),
        bgMid = 0xFF270B1E.toInt(),
        bgBottom = 0xFF0B050D.toInt(),
        accentPrimary = 0xFFF43F5E.toInt(),
        accentSecondary = 0xFFFB923C.toInt(),
        cardSurface = 0xD9190C18.toInt(),
        pillTint = 0xFFFB923C.toInt()
    ),
    STUDIO_GOLD(
        id = "gold",
        label = "Estúdio Ouro",
        bgTop = 0xFF473210.toInt(),
        bgMid = 0xFF1A140B.toInt(),
        bgBottom = 0xFF080705.toInt(),
        accentPrimary = 0xFFF59E0B.toInt(),
        accentSecondary = 0xFFFDE68A.toInt(),
        cardSurface = 0xDB17130C.toInt(),
        pillTint = 0xFFFCD34D.toInt()
    )
}
