/*
 * Holds one PushApiService, reachable through the read-only service property.
 */
package app.di2

import ru.zenrenix.taxophone.api.push.PushApiService

class PushApiServiceHolder(val service: PushApiService)
