/*
 * Holds one TaxophoneApiService, reachable through the read-only service property.
 */
package app.di2

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService

class TaxophoneApiWrapper(val service: TaxophoneApiService)
