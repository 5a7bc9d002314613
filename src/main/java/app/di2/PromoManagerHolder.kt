/*
 * Holds one PromoManager, reachable through the read-only provider property.
 */
package app.di2

import app.promo.PromoManager

class PromoManagerHolder(val provider: PromoManager)
