/*
 * Delegates createBuilder to the wrapped ClientCreator and returns its OkHttp builder unchanged.
 */
package app.di2

import okhttp3.OkHttpClient
import push3.ClientCreator

class OkHttpBuilderHolder(private val creator: ClientCreator) {

    fun createBuilder(): OkHttpClient.Builder {
        return creator.createOkHttpClientBuilder()
    }

}
