/*
 * Subclasses FileProvider with no changes and relies entirely on its inherited behavior.
 */
package com.pririvo.physicstoolboxsuite;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
