/*
 * Decides whether a reader opening goes through a network action, is refused, or is left to the
 * caller. It checks the trigger's connection mode first, then reader network support, device
 * connectivity and the trigger's network condition.
 */
package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.internal.DoNotOpenNetworkAction
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction
import kotlin.jvm.JvmStatic

public object OpeningDecider {
   /**
    * Returns false when the opening was handed to a network action or refused,
    * true otherwise.
    */
   @JvmStatic
   public fun dispatchOpening(
      context: Context?,
      trigger: OpeningTrigger,
      openingType: OpeningType,
      reader: Reader,
      doOpenAction: DoOpenNetworkAction,
      doNotOpenAction: DoNotOpenNetworkAction?
   ): Boolean {
      // BLE_ONLY skips every network check and never runs either action.
      if (trigger.connectionMode == ConnectionMode.BLE_ONLY) {
         return true
      } else {
         val networkAvailable: Boolean
         if (context != null) {
            networkAvailable = NetworkTriggerHelper.isNetworkAvailable(context)
         } else {
            // With no context, connectivity cannot be queried, so the network counts as available.
            networkAvailable = true
         }

         if (reader.isNetworkSupported && networkAvailable) {
            // A null network condition means the network is always preferred once reader and
            // connectivity allow it.
            if (trigger.networkCondition == null || trigger.networkCondition.shoudlUseNetwork(reader)) {
               // Fallback is passed as true only when the trigger allows it and the mode is not
               // NETWORK_ONLY; for example, NETWORK_ONLY with fallback enabled still passes false.
               doOpenAction.run(
                  reader,
                  openingType,
                  trigger.failedNetworkShouldFallbackToBle() && trigger.connectionMode != ConnectionMode.NETWORK_ONLY
               )
               return false
            } else if (trigger.connectionMode == ConnectionMode.NETWORK_ONLY) {
               doNotOpenAction?.run()
               return false
            }
         } else if (trigger.connectionMode == ConnectionMode.NETWORK_ONLY) {
            doNotOpenAction?.run()
            return false
         }

         // Reached when the network cannot be used and the mode is not NETWORK_ONLY.
         return true
      }
   }
}
