/*
 * Holds one OrderManager, reachable through the read-only provider property.
 */
package app.di2

import order.OrderManager

class OrderManagerHolder(val provider: OrderManager)
