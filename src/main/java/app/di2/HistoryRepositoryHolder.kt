/*
 * Holds one HistoryRepository, reachable through the read-only provider property.
 */
package app.di2

import app.history.HistoryRepository

class HistoryRepositoryHolder(val provider: HistoryRepository)
