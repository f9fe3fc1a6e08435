/*
 * Bundles an OkHttp client with an InMemoryCookieJar as one value.
 */
package uz.anncorp.smeta.core.data

import okhttp3.OkHttpClient

class ClientWithCookieJar(
    val client: OkHttpClient,
    val cookieJar: InMemoryCookieJar,
)
