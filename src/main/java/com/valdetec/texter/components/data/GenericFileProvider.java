/*
 * Subclasses the androidx FileProvider without adding any behaviour of its own.
 */
package com.valdetec.texter.components.data;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
