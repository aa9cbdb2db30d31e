/*
 * Formats a File as its absolute path followed by its byte length in parentheses, for listing
 * model files in messages.
 */
package com.melririo.dictator.mobile;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SherpaStt$requireModelFiles$1$1 extends Lambda implements Function1 {
   public static final SherpaStt$requireModelFiles$1$1 INSTANCE = new SherpaStt$requireModelFiles$1$1(1);

   @Override
   public final Object invoke(Object value) {
      File file = (File)value;
      // File.length gives 0 for a missing or unreadable file, so such a file shows as "(0 bytes)".
      return file.getAbsolutePath() + " (" + file.length() + " bytes)";
   }

   public SherpaStt$requireModelFiles$1$1(int arity) {
      super(arity);
   }
}
