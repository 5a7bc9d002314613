/*
 * Holds one CompanyInfo, exposed unchanged through the read-only provider property.
 */
package app.di2

import app.order.repository.CompanyInfo

class CompanyInfoHolder(val provider: CompanyInfo)
