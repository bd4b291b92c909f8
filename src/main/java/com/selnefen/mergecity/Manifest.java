/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.selnefen.mergecity;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.selnefen.mergecity.permission.C2D_MESSAGE";
   }
}
