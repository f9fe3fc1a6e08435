package uz.anncorp.smeta.core.data

import okhttp3.m
import okhttp3.n
import okhttp3.u

class InMemoryCookieJar : n {
    private val cookies = mutableListOf<m>()

    @Synchronized
    override fun a(url: u, cookies: List<m>) {
        // Each incoming cookie replaces any stored one with equal a(), d() and e().
        cookies.forEach { cookie ->
            this.cookies.removeAll { it.sameCookie(cookie) }
            this.cookies += cookie
        }
    }

    // Only cookies that match the url and have not expired yet.
    @Synchronized
    override fun a(url: u): List<m> {
        return cookies.filter { it.a(url) && it.c() > System.currentTimeMillis() }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
    }

    private fun m.sameCookie(other: m): Boolean =
        other.a() == a() && other.d() == d() && other.e() == e()
}
