/*
 * Holds one RouteManager, reachable through the read-only provider property.
 */
package app.di2

import routes.RouteManager

class RouteManagerHolder(val provider: RouteManager)
