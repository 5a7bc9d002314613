/*
 * Returns the builder from the wrapped ClientCreator's createOkHttpClientBuilder, once for each
 * createBuilder call.
 */
package app.di2

import push3.ClientCreator as NetworkCreator
import okhttp3.OkHttpClient

class NetworkCreatorHolder(private val creator: NetworkCreator) {
    fun createBuilder(): OkHttpClient.Builder {
        return creator.createOkHttpClientBuilder()
    }
}
