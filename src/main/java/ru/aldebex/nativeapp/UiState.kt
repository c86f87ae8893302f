package ru.aldebex.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Глобальное состояние UI между экранами (профиль, режим энергосбережения, поиск, категория).
object UiState {
    /**
     * Compose state: writes recompose every screen that reads these values.
     */
    var profile by mutableStateOf<Api.Profile?>(null)
    var powerSave by mutableStateOf(false)
    var category by mutableStateOf("Все")
    var query by mutableStateOf("")
}
