package app.di2

import company.CompanyInfo

/**
 * Holds one CompanyInfo instance so it can be passed around as a single dependency.
 */
class CompanyInfoHolder(val provider: CompanyInfo)
