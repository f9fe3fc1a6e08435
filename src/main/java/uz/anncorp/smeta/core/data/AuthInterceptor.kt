/*
 * Stamps each outgoing OkHttp request with a fixed Origin, the app version header and, when the
 * provider returns one, a bearer token, then reports 401 replies through the callback.
 */
package uz.anncorp.smeta.core.data

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenProvider: () -> String?,
    private val versionName: String,
    private val onUnauthorized: () -> Unit,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenProvider()
        val request = chain.request().newBuilder()
            .header("Origin", "app://client-android.example")
            .header("X-Smeta-Desktop-Version", versionName)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        val response = chain.proceed(request)
        // A 401 on a request sent without a token is returned without calling the callback.
        if (token != null && response.code == 401) onUnauthorized()
        return response
    }
}
