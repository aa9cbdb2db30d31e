package com.melririo.dictator.mobile;

import org.json.JSONObject;

/**
 * Kind 0 applies the payload and any other kind dispatches it; both pass the same attempt through.
 */
public final class MainActivityTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final JSONObject payload;
   public final int attempt;

   public MainActivityTask(MainActivity activity, JSONObject payload, int attempt, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.payload = payload;
      this.attempt = attempt;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         MainActivity.applyPayload(this.activity, this.payload, this.attempt);
         return;
      default:
         MainActivity.dispatchPayload(this.activity, this.payload, this.attempt);
      }
   }
}
