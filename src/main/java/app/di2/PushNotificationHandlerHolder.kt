/*
 * Holds one PushNotificationHandler, reachable through the read-only provider property.
 */
package app.di2

import push2.PushNotificationHandler

class PushNotificationHandlerHolder(val provider: PushNotificationHandler)
