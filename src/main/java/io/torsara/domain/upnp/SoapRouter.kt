/*
 * Takes an already-parsed UPnP control request and sends it to one handler per service:
 * AVTransport, RenderingControl or ConnectionManager. Each handler switches on the action name.
 * Setter actions change the shared CastSession and reply with an empty action response. Getter
 * actions read session state into the matching SoapResponses builder. A null request is turned
 * away before dispatch, and an unrecognised action name in any service returns an Invalid Action
 * fault.
 */
package io.torsara.domain.upnp

import io.torsara.domain.cast.CastSession
import io.torsara.domain.cast.PlaybackSpeedPolicy
import io.torsara.domain.cast.TransportActions

/**
 * Pure SOAP control front-door: parses nothing (the HTTP layer hands in a [SoapRequest]) and
 * dispatches to [SoapResponses] builders, mutating the [CastSession] for the actions that change
 * state. The returned [Result] carries the SOAP body to send; unknown actions yield a SOAP fault.
 */
class SoapRouter(private val session: CastSession) {

    /**
     * Pairs the HTTP status with the SOAP body so the HTTP layer can send both without looking at
     * the action.
     */
    data class Result(
        /** HTTP status to send (200, 400 for a missing request, or 401 for an unknown action). */
        val httpStatus: Int,
        /** The full SOAP envelope body. */
        val body: String,
    )

    /**
     * This generates a Java overload without senderHost, which then defaults to null.
     */
    @JvmOverloads
    fun route(request: SoapRequest?, senderHost: String? = null): Result {
        /**
         * A missing request is rejected before destructuring, with HTTP 400 and SOAP fault code
         * 402.
         */
        if (request == null) {
            return Result(httpStatus = 400, body = SoapResponses.fault(402, "Invalid Args"))
        }
        /**
         * Destructuring is positional, so the components are read in the order service, action,
         * args.
         */
        val (service, action, args) = request
        /**
         * There is no else branch, so the when is exhaustive over the enum and a new UpnpService
         * entry must get a branch here.
         */
        return when (service) {
            UpnpService.AVT -> routeAvt(action, args, senderHost)
            UpnpService.RCS -> routeRcs(action, args)
            UpnpService.CM -> routeCm(action, args)
        }
    }

    private fun routeAvt(action: String, args: Map<String, String>, senderHost: String?): Result = when (action) {
        "SetAVTransportURI" -> {
            // The URI and metadata may be null here, so currentUri is read back afterwards to
            // decide whether there is anything to play.
            session.setUri(args["CurrentURI"], args["CurrentURIMetaData"], senderHost)
            // Start playback as soon as a URI is set, without waiting for a separate Play.
            if (session.currentUri != null) {
                session.play()
            }
            ok(action, UpnpService.AVT)
        }

        "Play" -> {
            // Playback starts first and any explicit speed is applied afterwards; an absent or
            // unparseable Speed leaves the current rate unchanged.
            session.play()
            // Honor an explicit SOAP `<Speed>` argument on Play so the sender drives the rate.
            PlaybackSpeedPolicy.parseExplicitUpnpSpeed(args["Speed"])?.let { session.setPlaybackSpeed(it) }
            ok(action, UpnpService.AVT)
        }

        "Pause" -> {
            session.pause()
            ok(action, UpnpService.AVT)
        }

        "Stop" -> {
            session.stop()
            ok(action, UpnpService.AVT)
        }

        "Seek" -> {
            // Only REL_TIME with a parseable target seeks, so "0:01:30.5" becomes 90500 ms. Other
            // units, a missing Unit and bad targets are still answered with 200.
            val unit = args["Unit"] ?: ""
            val target = args["Target"]
            if (unit == "REL_TIME" && target != null) {
                UpnpTime.parseHmsToMs(target)?.let { session.seekTo(it) }
            }
            ok(action, UpnpService.AVT)
        }

        "GetPositionInfo" -> Result(
            httpStatus = 200,
            body = SoapResponses.getPositionInfo(
                track = if (session.currentUri != null) 1 else 0,
                relTimeMs = session.positionMs(),
                durationMs = session.durationMs(),
                trackMetaData = session.currentMetaData,
                currentUri = session.currentUri,
            ),
        )

        "GetTransportInfo" -> Result(
            httpStatus = 200,
            body = SoapResponses.getTransportInfo(session.state.name, PlaybackSpeedPolicy.formatUpnpSpeed(session.playbackSpeed)),
        )

        "GetMediaInfo" -> Result(
            httpStatus = 200,
            body = SoapResponses.getMediaInfo(
                nrTracks = if (session.currentUri != null) 1 else 0,
                durationMs = session.durationMs(),
                currentUri = session.currentUri,
                currentUriMetaData = session.currentMetaData,
            ),
        )

        "GetTransportSettings" -> Result(200, SoapResponses.getTransportSettings())

        "GetDeviceCapabilities" -> Result(200, SoapResponses.getDeviceCapabilities())

        "GetCurrentTransportActions" -> Result(
            200,
            SoapResponses.getCurrentTransportActions(
                TransportActions.forState(
                    state = session.state,
                    hasMedia = session.currentUri != null,
                    isLive = session.isLive(),
                ),
            ),
        )

        else -> unknownAction()
    }

    private fun routeRcs(action: String, args: Map<String, String>): Result = when (action) {
        "SetVolume" -> {
            // A non-numeric DesiredVolume is ignored, but the action is still acknowledged.
            if (args["Channel"].isMasterChannel()) {
                args["DesiredVolume"]?.toIntOrNull()?.let { session.setVolume(it) }
            }
            ok(action, UpnpService.RCS)
        }

        "GetVolume" -> Result(200, SoapResponses.getVolume(session.volume))

        "SetMute" -> {
            if (args["Channel"].isMasterChannel()) {
                // "TRUE " parses to true, while "2" parses to null and leaves mute unchanged.
                args["DesiredMute"].parseUpnpBoolean()?.let { session.setMute(it) }
            }
            ok(action, UpnpService.RCS)
        }

        "GetMute" -> Result(200, SoapResponses.getMute(session.muted))

        "GetVolumeDBRange" -> Result(200, SoapResponses.getVolumeDbRange())

        "ListPresets" -> Result(200, SoapResponses.listPresets())

        "SelectPreset" -> ok(action, UpnpService.RCS)

        else -> unknownAction()
    }

    /**
     * A null, blank or case-insensitive "Master" channel counts as the master channel, so senders
     * that omit Channel still take effect.
     */
    private fun String?.isMasterChannel(): Boolean =
        this == null || isBlank() || equals("Master", ignoreCase = true)

    /**
     * Input is trimmed and lowercased before matching, and anything outside the six accepted words
     * yields null.
     */
    private fun String?.parseUpnpBoolean(): Boolean? = when (this?.trim()?.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }

    /**
     * GetCurrentConnectionInfo reports the fixed SINK_PROTOCOL_SAMPLE string and does not read
     * session state.
     */
    private fun routeCm(action: String, args: Map<String, String>): Result = when (action) {
        "GetProtocolInfo" -> Result(200, SoapResponses.getProtocolInfo())
        "GetCurrentConnectionIDs" -> Result(200, SoapResponses.getCurrentConnectionIDs())
        "GetCurrentConnectionInfo" -> Result(
            200,
            SoapResponses.getCurrentConnectionInfo(SINK_PROTOCOL_SAMPLE),
        )
        else -> unknownAction()
    }

    /**
     * Used by every acknowledged setter, so the reply is the empty response named after that
     * action and service.
     */
    private fun ok(action: String, service: UpnpService) = Result(200, SoapResponses.empty(action, service))

    /**
     * The HTTP status and the SOAP fault code are both 401 here.
     */
    private fun unknownAction() = Result(httpStatus = 401, body = SoapResponses.fault(401, "Invalid Action"))

    private companion object {
        @Deprecated("Sample sink protocol only")
        const val SINK_PROTOCOL_SAMPLE = "http-get:*:video/mp4:*"
    }
}
