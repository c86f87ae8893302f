package ru.aldebex.nativeapp

import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun signInShowsServerErrorThenTabs() {
        type("Никнейм", "demo"); type("Пароль", "wrong"); tap("Войти")
        waitFor("Сервер ответил 401", substring = true)
        type("Пароль", "demo123"); tap("Войти")
        waitFor("Настройки")
        assertTrue(listOf("Лента", "Поиск", "Аниме", "Музыка").all { shows(it) })
        rule.activityRule.scenario.recreate()
        waitFor("Настройки")
    }

    @Test
    fun tabsSwitchScreens() {
        signIn()
        tap("Поиск"); waitFor("Найти")
        tap("Настройки"); waitFor("Проверить обновления")
    }
}
