/*
 * Holds one RequirementsManager, reachable through the read-only provider property.
 */
package app.di2

import app.requirements.RequirementsManager

class RequirementsManagerHolder(val provider: RequirementsManager)
