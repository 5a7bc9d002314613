package ru.alneria.sdk

import ru.alneria.sdk.map.DgisSource
import ru.alneria.sdk.map.Source

/**
 * Создание списка используемых по умолчанию источников карты.
 */
fun createDefaultSources(context: Context): List<Source> {
    // The list always holds exactly one online source.
    val dgisSource = DgisSource.createOnlineDgisSource(context)
    return listOf(dgisSource)
}
