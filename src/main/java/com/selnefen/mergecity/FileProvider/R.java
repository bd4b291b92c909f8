package com.selnefen.mergecity.FileProvider;

public final class R {
   private R() {
   }

   public static final class string {
      public static final int app_name = 2131427367;

      private string() {
      }
   }

   public static final class xml {
      public static final int provider_paths = 2131623937;

      private xml() {
      }
   }
}
