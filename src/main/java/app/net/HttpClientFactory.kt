/*
 * Creates an OkHttp-backed Ktor client. The caller's config runs first, then the engine settings
 * are applied.
 */
package app.net

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import java.util.concurrent.TimeUnit

object HttpClientFactory {
    fun createHttpClient(
        config: (HttpClientConfig<*>) -> Unit
    ): HttpClient {
        return HttpClient(OkHttp) {
            config.invoke(this)

            engine {
                configureEngine()
            }
        }
    }

    private fun OkHttpConfig.configureEngine() {
        config {
            // OkHttp's own reconnect retry is off, leaving retries to client plugins. Connects
            // time out after 30 s.
            retryOnConnectionFailure(false)
            connectTimeout(30L, TimeUnit.SECONDS)
        }
    }
}
