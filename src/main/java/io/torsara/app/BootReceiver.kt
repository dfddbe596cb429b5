package io.torsara.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the renderer when the TV boots, if autostart is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Settings(context).autostart) {
            RendererService.start(context)
        }
    }
}
