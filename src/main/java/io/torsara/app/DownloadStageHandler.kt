/*
 * Turns each update download stage into the update modal's state on MainActivity (whether it is
 * verifying, the percent and a localized status line), then asks the modal to redraw. All of this
 * runs on the UI thread, and the manifest's version is used in the message.
 */
package io.torsara.app

import io.torsara.domain.update.UpdateManifest

internal class DownloadStageHandler(
    private val activity: MainActivity,
    private val manifest: UpdateManifest,
) : (AppUpdater.DownloadStage) -> Unit {
    override fun invoke(stage: AppUpdater.DownloadStage) {
        // Activity fields and string lookups are only touched from the UI thread.
        activity.runOnUiThread {
            // Once the activity is finishing or destroyed, stages are dropped, so no state is
            // written into a dead screen.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            when (stage) {
                is AppUpdater.DownloadStage.Downloading -> {
                    activity.updateVerifying = false
                    activity.updateDownloadPercent = stage.percent
                    activity.updateModalMessage = activity.getString(
                        R.string.update_status_downloading,
                        manifest.version,
                        stage.percent,
                    )
                }
                AppUpdater.DownloadStage.Verifying -> {
                    activity.updateVerifying = true
                    // Verifying pins the bar at 100, whatever percent was reported last.
                    activity.updateDownloadPercent = 100
                    activity.updateModalMessage = activity.getString(R.string.update_status_verifying)
                }
            }
            // With no refresh callback set, the fields still change but nothing redraws.
            activity.updateModalRefresh?.invoke()
        }
    }
}
