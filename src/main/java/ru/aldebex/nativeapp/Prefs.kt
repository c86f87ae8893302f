/*
 * Keeps auth tokens, profile fields and interface settings in one private SharedPreferences file.
 * init must run first: until then sp is null, so getters return null or their defaults and writes
 * are dropped. Each write uses apply, which saves in the background.
 */
package ru.aldebex.nativeapp

import android.content.Context
import android.content.SharedPreferences

// Постоянное хранение токенов и настроек.
object Prefs {
    private var sp: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call opens the file; later calls keep the existing instance.
        if (sp == null) sp = context.getSharedPreferences("aldebex", Context.MODE_PRIVATE)
    }

    fun token(): String? = sp?.getString("access", null)
    fun refresh(): String? = sp?.getString("refresh", null)
    fun avatar(): String? = sp?.getString("avatar", null)
    fun nickname(): String? = sp?.getString("nickname", null)
    fun saveNickname(v: String) { sp?.edit()?.putString("nickname", v)?.apply() }
    fun saveAvatar(url: String?) { sp?.edit()?.putString("avatar", url)?.apply() }
    fun saveRefresh(token: String) { sp?.edit()?.putString("refresh", token)?.apply() }

    // настройки интерфейса: индекс акцента, плотность, скругление
    fun accent(): Int = sp?.getInt("accent", 0) ?: 0
    fun saveAccent(index: Int) { sp?.edit()?.putInt("accent", index)?.apply() }
    fun density(): Int = sp?.getInt("density", 12) ?: 12
    fun saveDensity(v: Int) { sp?.edit()?.putInt("density", v)?.apply() }
    fun radius(): Int = sp?.getInt("radius", 18) ?: 18
    fun saveRadius(v: Int) { sp?.edit()?.putInt("radius", v)?.apply() }

    fun save(token: String) {
        sp?.edit()
            ?.putString("access", token)
            ?.apply()
    }

    fun clear() {
        // Drops only the access and refresh tokens; nickname, avatar and interface settings
        // survive.
        sp?.edit()?.remove("access")?.remove("refresh")?.apply()
    }
}
