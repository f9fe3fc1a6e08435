package uz.anncorp.smeta.core.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class InMemoryCookieJar : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each incoming cookie replaces any stored one with equal name, domain and path.
        cookies.forEach { cookie ->
            this.cookies.removeAll { it.sameCookie(cookie) }
            this.cookies += cookie
        }
    }

    // Only cookies that match the url and have not expired yet.
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
    }

    private fun Cookie.sameCookie(other: Cookie): Boolean =
        other.name == name && other.domain == domain && other.path == path
}
