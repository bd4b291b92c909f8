package com.norbevik.localnotif.notif;

public final class R {
   private R() {
   }

   public static final class drawable {
      public static final int default_icon = 2131099751;

      private drawable() {
      }
   }
}
