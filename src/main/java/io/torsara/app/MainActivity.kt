package io.torsara.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import io.torsara.domain.cast.TransportState
import io.torsara.domain.update.UpdateManifest
import io.torsara.domain.update.UpdateUrlResolver

/**
 * The main screen: the renderer's status and endpoint, turning it on and off, going back to the
 * player, renaming the device, autostart, language and app updates. Built in code for a TV remote.
 */
class MainActivity : Activity() {
    // Read by DownloadStageHandler and the update dialog.
    var updateVerifying = false
    var updateDownloadPercent = 0
    var updateModalMessage = ""
    var updateModalRefresh: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private lateinit var nameText: TextView
    private lateinit var statusText: TextView
    private lateinit var networkText: TextView
    private lateinit var nowPlayingText: TextView
    private lateinit var endpointText: TextView
    private lateinit var serviceButton: Button
    private lateinit var resumeButton: Button
    private lateinit var autostartButton: Button
    private lateinit var updatesButton: Button
    /** The newer version the daily check found, if any. */
    private var availableVersion: String? = null

    private val refresh = object : Runnable {
        override fun run() {
            refreshScreen()
            main.postDelayed(this, REFRESH_MS)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Settings.wrapLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 48, 64, 48)
        }
        column.addView(text(28f).apply { setText(R.string.app_name) })
        nameText = text(20f).also(column::addView)
        statusText = text(20f).also(column::addView)
        networkText = text(16f).also(column::addView)
        networkText.text = "${getString(R.string.label_no_network_title)}\n${getString(R.string.label_no_network_desc)}"
        nowPlayingText = text(16f).also(column::addView)
        endpointText = text(16f).also(column::addView)
        serviceButton = button(column) {
            if (CastBus.session != null) stopService(Intent(this, RendererService::class.java))
            else RendererService.start(this)
        }
        resumeButton = button(column) {
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        resumeButton.text = "${getString(R.string.action_resume_player)}\n${getString(R.string.action_resume_player_desc)}"
        button(column) { showRenameDialog() }.text =
            "${getString(R.string.setting_rename)}\n${getString(R.string.setting_rename_desc)}"
        autostartButton = button(column) { settings.autostart = !settings.autostart }
        button(column) {
            settings.toggleLanguage()
            recreate()
        }.text = "${getString(R.string.setting_language)} · ${getString(R.string.setting_language_pill)}\n" +
            getString(R.string.setting_language_desc)
        updatesButton = button(column) { settings.updateCheckEnabled = !settings.updateCheckEnabled }
        button(column) { showUpdateDialog() }.setText(R.string.btn_check_now)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(column)
        })

        RendererService.start(this)
        if (settings.updateCheckEnabled && System.currentTimeMillis() - settings.lastUpdateCheckMs >= DAY_MS) {
            checkForUpdate { result ->
                if (result is AppUpdater.CheckResult.UpdateAvailable) availableVersion = result.manifest.version
            }
        }
    }

    override fun onResume() {
        super.onResume()
        main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    private fun text(sizeSp: Float) = TextView(this).apply {
        textSize = sizeSp
        setTextColor(Color.WHITE)
    }

    private fun button(parent: LinearLayout, onClick: () -> Unit) = Button(this).apply {
        isAllCaps = false
        isFocusable = true
        setOnClickListener {
            onClick()
            refreshScreen()
        }
        parent.addView(this)
    }

    private fun refreshScreen() {
        val session = CastBus.session
        val online = Net.lanIpv4() != null
        val state = session?.state
        nameText.text = "${getString(R.string.label_device_name)}: ${settings.friendlyName()}"
        statusText.text = when {
            session == null -> getString(R.string.status_service_stopped)
            !online -> getString(R.string.status_no_network)
            state == TransportState.TRANSITIONING -> getString(R.string.status_loading)
            state == TransportState.PLAYING -> getString(R.string.status_playing)
            state == TransportState.PAUSED_PLAYBACK -> getString(R.string.status_paused)
            session.lastError != null -> getString(R.string.status_error, session.lastError)
            else -> getString(R.string.status_ready)
        }
        networkText.visibility = if (session != null && !online) View.VISIBLE else View.GONE
        val hasMedia = state == TransportState.TRANSITIONING || state == TransportState.PLAYING ||
            state == TransportState.PAUSED_PLAYBACK
        nowPlayingText.visibility = if (hasMedia) View.VISIBLE else View.GONE
        nowPlayingText.text = "${getString(R.string.label_now_playing)}: ${session?.currentTitle ?: session?.currentUri}"
        endpointText.text = CastBus.endpoint.ifEmpty { getString(R.string.endpoint_offline) }
        serviceButton.text = "${getString(R.string.action_toggle_service)}\n" +
            getString(if (session != null) R.string.action_service_running else R.string.action_service_stopped)
        resumeButton.visibility = if (hasMedia && !CastBus.playerVisible) View.VISIBLE else View.GONE
        autostartButton.text = "${getString(R.string.setting_autostart)}\n" +
            getString(if (settings.autostart) R.string.setting_autostart_on else R.string.setting_autostart_off)
        updatesButton.text = "${getString(R.string.setting_updates)}\n" +
            getString(if (settings.updateCheckEnabled) R.string.setting_updates_on else R.string.setting_updates_off) +
            (availableVersion?.let { "\n" + getString(R.string.setting_updates_available, it) } ?: "")
    }

    /** A dialog of a title, a subtitle, then [content]; returns it shown. */
    private fun dialog(title: Int, subtitle: Int, content: (Dialog, LinearLayout) -> Unit): Dialog {
        val dialog = Dialog(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
            setBackgroundColor(Color.DKGRAY)
        }
        column.addView(text(22f).apply { setText(title) })
        column.addView(text(16f).apply { setText(subtitle) })
        content(dialog, column)
        dialog.setContentView(column)
        dialog.show()
        return dialog
    }

    private fun showRenameDialog() = dialog(R.string.rename_modal_title, R.string.rename_modal_sub) { dialog, column ->
        val field = EditText(this).apply {
            setText(settings.friendlyName())
            setTextColor(Color.WHITE)
        }
        column.addView(field)
        column.addView(text(16f).apply { setText(R.string.rename_presets_label) })
        for (preset in listOf(R.string.preset_name_1, R.string.preset_name_2, R.string.preset_name_3, R.string.preset_name_4)) {
            button(column) { field.setText(preset) }.setText(preset)
        }
        button(column) {
            settings.setFriendlyName(field.text.toString())
            if (CastBus.session != null) RendererService.start(this, RendererService.ACTION_REANNOUNCE)
            dialog.dismiss()
        }.setText(R.string.btn_save)
        button(column, RenameDialogCancelAction(dialog)).setText(R.string.btn_cancel)
    }

    private fun showUpdateDialog() = dialog(R.string.update_modal_title, R.string.update_modal_sub) { dialog, column ->
        val message = text(18f).also(column::addView)
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        column.addView(bar)
        var manifest: UpdateManifest? = null
        val install = button(column) {
            manifest?.let { downloadAndInstall(it, dialog) }
            manifest = null
        }.apply { setText(R.string.btn_download_install) }
        button(column, UpdateDialogCloseAction(dialog)).setText(R.string.btn_close)
        dialog.setOnDismissListener { updateModalRefresh = null }
        updateModalRefresh = {
            message.text = updateModalMessage
            bar.isIndeterminate = updateVerifying
            bar.progress = updateDownloadPercent
            install.visibility = if (manifest != null) View.VISIBLE else View.GONE
        }
        updateDownloadPercent = 0
        showUpdateStatus(getString(R.string.update_status_checking))
        checkForUpdate { result ->
            showUpdateStatus(
                when (result) {
                    is AppUpdater.CheckResult.UpdateAvailable -> {
                        manifest = result.manifest
                        getString(R.string.update_status_available, result.manifest.version)
                    }
                    is AppUpdater.CheckResult.UpToDate -> getString(R.string.update_status_uptodate)
                    is AppUpdater.CheckResult.Failed -> getString(R.string.update_status_error, result.reason)
                },
            )
        }
    }

    private fun showUpdateStatus(message: String) {
        updateModalMessage = message
        updateModalRefresh?.invoke()
    }

    /** Checks off the main thread, stores the time of the check, and hands the result to the main thread. */
    private fun checkForUpdate(onResult: (AppUpdater.CheckResult) -> Unit) {
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        Thread {
            val result = AppUpdater.checkForUpdate(version, mirrors { UpdateUrlResolver.manifestUrls(primaryBase = it) })
            settings.lastUpdateCheckMs = System.currentTimeMillis()
            runOnUiThread {
                onResult(result)
                refreshScreen()
            }
        }.start()
    }

    /** Downloads, verifies and hands the APK to the installer, closing [dialog] once the installer opens. */
    private fun downloadAndInstall(manifest: UpdateManifest, dialog: Dialog) {
        Thread {
            val result = AppUpdater.downloadAndVerifyApk(
                manifest,
                AppUpdater.updatesCacheDir(this),
                mirrors { UpdateUrlResolver.apkUrls(manifest.version, manifest.file, primaryBase = it) },
                onProgress = DownloadStageHandler(this, manifest),
            )
            runOnUiThread {
                updateVerifying = false
                val message = when (result) {
                    is AppUpdater.DownloadResult.Ready -> when (AppUpdater.launchInstaller(this, result.apkFile)) {
                        AppUpdater.InstallOutcome.LAUNCHED -> null
                        AppUpdater.InstallOutcome.PERMISSION_REQUIRED -> getString(R.string.update_status_permission)
                        AppUpdater.InstallOutcome.INSTALLER_UNAVAILABLE -> getString(R.string.update_status_no_installer)
                    }
                    is AppUpdater.DownloadResult.IntegrityError -> getString(R.string.update_status_integrity_error)
                    is AppUpdater.DownloadResult.Failed -> getString(R.string.update_status_error, result.reason)
                }
                if (message == null) dialog.dismiss() else showUpdateStatus(message)
            }
        }.start()
    }

    companion object {
        private const val REFRESH_MS = 1_000L
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        /**
         * The release mirrors' URLs from [urls] of a base; when the system property
         * torsara.update.base names a server, such as one on this machine, only that server's.
         */
        private fun mirrors(urls: (String) -> List<String>): List<String> {
            val base = System.getProperty("torsara.update.base") ?: return urls(UpdateUrlResolver.DEFAULT_PRIMARY_BASE)
            return urls(base).take(1)
        }
    }
}
