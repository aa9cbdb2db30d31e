/*
 * Subclasses AndroidX FileProvider without adding or overriding any behaviour.
 */
package com.zallalia.android.lib.file.provider;

import androidx.core.content.FileProvider;

public class ZixieFileProvider extends FileProvider { }
