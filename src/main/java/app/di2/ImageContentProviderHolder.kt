/*
 * Holds one ImageContentProvider, reachable through the read-only provider property.
 */
package app.di2

import media.ImageContentProvider

class ImageContentProviderHolder(val provider: ImageContentProvider)
