package com.selnefen.mergecity.resources;

public final class R {
   private R() {
   }
}
