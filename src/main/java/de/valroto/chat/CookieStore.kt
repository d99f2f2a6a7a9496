/*
 * okhttp3 CookieJar that keeps the server's cookies in the SharedPreferences "cookies", string set
 * "cookies", so a session survives a restart. Each entry is the cookie's domain, a tab and its
 * Set-Cookie text. clear() forgets them all.
 */
package de.valroto.chat

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class CookieStore(ctx: Context) : CookieJar {
    private val prefs = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val jar = prefs.getStringSet("cookies", emptySet()).orEmpty().mapNotNull { line ->
        val (domain, text) = line.split('\t', limit = 2)
        Cookie.parse("http://$domain/".toHttpUrl(), text)
    }.toMutableList()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        jar.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
        // A cookie the server expires is only removed.
        jar.addAll(cookies.filter { it.expiresAt > System.currentTimeMillis() })
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        jar.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }

    @Synchronized
    fun clear() {
        jar.clear(); persist()
    }

    private fun persist() = prefs.edit().putStringSet("cookies", jar.map { "${it.domain}\t$it" }.toSet()).apply()
}
