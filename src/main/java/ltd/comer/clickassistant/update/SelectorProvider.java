/*
 * Empty subclass of FileProvider that inherits all of its behaviour unchanged.
 */
package ltd.comer.clickassistant.update;

import androidx.core.content.FileProvider;

public class SelectorProvider extends FileProvider {
}
