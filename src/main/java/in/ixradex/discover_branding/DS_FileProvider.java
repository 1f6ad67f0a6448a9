/*
 * Subclasses FileProvider unchanged, adding no behavior of its own.
 */
package in.ixradex.discover_branding;

import androidx.core.content.FileProvider;

public class DS_FileProvider extends FileProvider
{
}
