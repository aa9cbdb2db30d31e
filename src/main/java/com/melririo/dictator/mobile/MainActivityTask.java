package com.melririo.dictator.mobile;

import org.json.JSONObject;

/**
 * Kind 0 applies the payload and any other kind dispatches it; both pass the same id through.
 */
public final class MainActivityTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final JSONObject payload;
   public final int id;

   public MainActivityTask(MainActivity activity, JSONObject payload, int id, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.payload = payload;
      this.id = id;
   }

   @Override
   public final void run() {
      JSONObject payload = this.payload;
      int id = this.id;
      switch(this.kind) {
      case 0:
         MainActivity.applyPayload(this.activity, payload, id);
         return;
      default:
         MainActivity.dispatchPayload(this.activity, payload, id);
      }
   }
}
