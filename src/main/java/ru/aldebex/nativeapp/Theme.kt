package ru.aldebex.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Цвета приложения: акцент выбирается в настройках (Prefs.accent — индекс в палитре).
val AccentColors = listOf(Color(0xFF7C4DFF), Color(0xFF00BFA5), Color(0xFFFF6D00), Color(0xFFE91E63), Color(0xFF2979FF))
var accentIndex by mutableIntStateOf(0)
val accent: Color get() = AccentColors[accentIndex.coerceIn(AccentColors.indices)]
val TextMain = Color(0xFFECECEC)
val Background = Color(0xFF121212)
