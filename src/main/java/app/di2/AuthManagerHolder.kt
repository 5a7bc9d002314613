/*
 * Holds one AuthManager, exposed unchanged through the read-only provider property.
 */
package app.di2

import auth.AuthManager

class AuthManagerHolder(val provider: AuthManager)
