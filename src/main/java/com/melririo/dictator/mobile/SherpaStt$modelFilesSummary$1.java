/*
 * Maps a path string to "name:size", the file's last path segment and its length in bytes, for a
 * compact summary of model files.
 */
package com.melririo.dictator.mobile;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SherpaStt$modelFilesSummary$1 extends Lambda implements Function1 {
   public static final SherpaStt$modelFilesSummary$1 INSTANCE = new SherpaStt$modelFilesSummary$1(1);

   @Override
   public final Object invoke(Object path) {
      File file = new File((String)path);
      // File.length gives 0 for a missing file, so an absent file shows as name:0.
      return file.getName() + ':' + file.length();
   }

   public SherpaStt$modelFilesSummary$1(int arity) {
      super(arity);
   }
}
