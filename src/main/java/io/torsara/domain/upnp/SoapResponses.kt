/*
 * Builds complete SOAP response bodies as strings, one public function per control action. Each
 * function fills a fixed XML template with the caller's values and passes it to envelope, which
 * adds the same XML declaration, Envelope and Body framing around it. The object keeps no mutable
 * state. Its only stored values are constants and the comma-joined sink protocol list, which is
 * built once when the object initializes, so the functions need no particular call order. Action
 * responses are bound to AVT, RCS or CM through that service's serviceType, while fault uses the
 * fixed UPnP control namespace.
 */
package io.torsara.domain.upnp

import io.torsara.domain.upnp.UpnpService.AVT
import io.torsara.domain.upnp.UpnpService.CM
import io.torsara.domain.upnp.UpnpService.RCS

/**
 * SOAP 1.1 response envelopes for the control POSTs, framed with CRLF line endings. The `u:` namespace
 * prefix is bound to exactly the service's serviceType (never hardcoded). Free-text values are escaped via
 * [XmlUtil.escape].
 */
object SoapResponses {

    /**
     * Used only between the framing lines in envelope. The inner template keeps its own line
     * breaks, and no CRLF follows the closing Envelope tag.
     */
    private const val CRLF = "\r\n"
    /**
     * SOAP 1.1 envelope namespace, bound in envelope to both the SOAP-ENV and the s prefixes.
     */
    private const val ENV = "http://schemas.xmlsoap.org/soap/envelope/"
    /**
     * SOAP encoding namespace, written as the Envelope's encodingStyle attribute through the s
     * prefix.
     */
    private const val ENC = "http://schemas.xmlsoap.org/soap/encoding/"

    /**
     * Trimming inner removes any leading or trailing whitespace a template carries, so the Body
     * content sits alone between two CRLF-terminated framing lines.
     */
    private fun envelope(inner: String): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>$CRLF" +
        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"$ENV\" xmlns:s=\"$ENV\" s:encodingStyle=\"$ENC\">$CRLF" +
        "<SOAP-ENV:Body>$CRLF" +
        "${inner.trim()}$CRLF" +
        "</SOAP-ENV:Body>$CRLF" +
        "</SOAP-ENV:Envelope>"

    /**
     * Body for actions with no output arguments. For action Play and service AVT it yields an
     * empty u:PlayResponse element, with u bound to AVT's serviceType.
     */
    fun empty(action: String, service: UpnpService): String =
        envelope("<u:${action}Response xmlns:u=\"${service.serviceType}\"></u:${action}Response>")

    /**
     * The faultcode is always SOAP-ENV:Client and the faultstring always UPnPError. The numeric
     * code is inserted as is, and only the description is escaped, so markup in it becomes text.
     */
    fun fault(upnpErrorCode: Int, description: String): String = envelope(
        """
        <SOAP-ENV:Fault>
          <faultcode>SOAP-ENV:Client</faultcode>
          <faultstring>UPnPError</faultstring>
          <detail>
            <UPnPError xmlns="urn:schemas-upnp-org:control-1-0">
              <errorCode>$upnpErrorCode</errorCode>
              <errorDescription>${XmlUtil.escape(description)}</errorDescription>
            </UPnPError>
          </detail>
        </SOAP-ENV:Fault>
        """.trimIndent()
    )

    // AbsTime mirrors RelTime; the counters report the "not implemented" maximum.
    fun getPositionInfo(track: Int, relTimeMs: Long, durationMs: Long, trackMetaData: String?, currentUri: String?): String {
        // Both times go through UpnpTime.renderMsToHms, the same formatter getMediaInfo uses for
        // MediaDuration.
        val relTime = UpnpTime.renderMsToHms(relTimeMs)
        val duration = UpnpTime.renderMsToHms(durationMs)
        // Metadata is escaped, so a DIDL-Lite document arrives as escaped text inside
        // TrackMetaData rather than as child elements.
        val meta = XmlUtil.escape(trackMetaData)
        val uri = XmlUtil.escape(currentUri)
        return envelope(
            """
            <u:GetPositionInfoResponse xmlns:u="${AVT.serviceType}">
              <Track>$track</Track>
              <TrackDuration>$duration</TrackDuration>
              <TrackMetaData>$meta</TrackMetaData>
              <TrackURI>$uri</TrackURI>
              <RelTime>$relTime</RelTime>
              <AbsTime>$relTime</AbsTime>
              <RelCount>2147483647</RelCount>
              <AbsCount>2147483647</AbsCount>
            </u:GetPositionInfoResponse>
            """.trimIndent()
        )
    }

    /**
     * Generates a Java overload that takes only state and reports speed 1. State is inserted
     * unescaped; only the speed is escaped.
     */
    @JvmOverloads
    fun getTransportInfo(state: String, currentSpeed: String = "1"): String = envelope(
        """
        <u:GetTransportInfoResponse xmlns:u="${AVT.serviceType}">
          <CurrentTransportState>$state</CurrentTransportState>
          <CurrentTransportStatus>OK</CurrentTransportStatus>
          <CurrentSpeed>${XmlUtil.escape(currentSpeed)}</CurrentSpeed>
        </u:GetTransportInfoResponse>
        """.trimIndent()
    )

    /**
     * Java callers also get an overload without metadata, which passes null to XmlUtil.escape for
     * CurrentURIMetaData.
     */
    @JvmOverloads
    fun getMediaInfo(nrTracks: Int, durationMs: Long, currentUri: String?, currentUriMetaData: String? = null): String {
        val duration = UpnpTime.renderMsToHms(durationMs)
        val uri = XmlUtil.escape(currentUri)
        val metaData = XmlUtil.escape(currentUriMetaData)
        // Next-track fields are always sent empty, and PlayMedium is fixed to NETWORK whatever the
        // inputs.
        return envelope(
            """
            <u:GetMediaInfoResponse xmlns:u="${AVT.serviceType}">
              <NrTracks>$nrTracks</NrTracks>
              <MediaDuration>$duration</MediaDuration>
              <CurrentURI>$uri</CurrentURI>
              <CurrentURIMetaData>$metaData</CurrentURIMetaData>
              <NextURI></NextURI>
              <NextURIMetaData></NextURIMetaData>
              <PlayMedium>NETWORK</PlayMedium>
              <RecordMedium>NOT_IMPLEMENTED</RecordMedium>
              <WriteStatus>NOT_IMPLEMENTED</WriteStatus>
            </u:GetMediaInfoResponse>
            """.trimIndent()
        )
    }

    /**
     * The volume is written as a plain integer, with no range check here.
     */
    fun getVolume(currentVolume: Int): String = envelope(
        """
        <u:GetVolumeResponse xmlns:u="${RCS.serviceType}">
          <CurrentVolume>$currentVolume</CurrentVolume>
        </u:GetVolumeResponse>
        """.trimIndent()
    )

    /**
     * Mute is encoded as 1 or 0 rather than true or false; true renders as
     * <CurrentMute>1</CurrentMute>.
     */
    fun getMute(currentMute: Boolean): String = envelope(
        """
        <u:GetMuteResponse xmlns:u="${RCS.serviceType}">
          <CurrentMute>${if (currentMute) 1 else 0}</CurrentMute>
        </u:GetMuteResponse>
        """.trimIndent()
    )

    // Sink protocols advertised in GetProtocolInfo.
    private val sinkProtocols = listOf(
        "http-get:*:video/mp4:*", "http-get:*:application/vnd.apple.mpegurl:*",
        "http-get:*:application/x-mpegurl:*", "http-get:*:video/mp2t:*", "http-get:*:video/x-flv:*",
        "http-get:*:video/x-matroska:*", "http-get:*:audio/mpeg:*", "http-get:*:audio/mp4:*",
        "http-get:*:image/jpeg:*", "http-get:*:image/png:*",
    ).joinToString(",")

    /**
     * Source is left empty, so only sink formats are advertised. Sink holds the list joined with
     * commas, and each entry uses the protocol:network:format:info form with wildcards.
     */
    fun getProtocolInfo(): String = envelope(
        """
        <u:GetProtocolInfoResponse xmlns:u="${CM.serviceType}">
          <Source></Source>
          <Sink>$sinkProtocols</Sink>
        </u:GetProtocolInfoResponse>
        """.trimIndent()
    )

    /**
     * Fixed answer of PlayMode NORMAL and no recording quality mode, independent of any playback
     * state.
     */
    fun getTransportSettings(): String = envelope(
        """
        <u:GetTransportSettingsResponse xmlns:u="${AVT.serviceType}">
          <PlayMode>NORMAL</PlayMode>
          <RecQualityMode>NOT_IMPLEMENTED</RecQualityMode>
        </u:GetTransportSettingsResponse>
        """.trimIndent()
    )

    /**
     * PlayMedia lists NETWORK and NONE; the recording fields are reported as not implemented.
     */
    fun getDeviceCapabilities(): String = envelope(
        """
        <u:GetDeviceCapabilitiesResponse xmlns:u="${AVT.serviceType}">
          <PlayMedia>NETWORK,NONE</PlayMedia>
          <RecMedia>NOT_IMPLEMENTED</RecMedia>
          <RecQualityModes>NOT_IMPLEMENTED</RecQualityModes>
        </u:GetDeviceCapabilitiesResponse>
        """.trimIndent()
    )

    /**
     * The actions string is inserted verbatim; passing "Play,Stop" yields
     * <Actions>Play,Stop</Actions>.
     */
    fun getCurrentTransportActions(actions: String): String = envelope(
        """
        <u:GetCurrentTransportActionsResponse xmlns:u="${AVT.serviceType}">
          <Actions>$actions</Actions>
        </u:GetCurrentTransportActionsResponse>
        """.trimIndent()
    )

    /**
     * Defaults to the single connection ID 0, which matches the RcsID and AVTransportID of 0
     * reported by getCurrentConnectionInfo.
     */
    fun getCurrentConnectionIDs(ids: String = "0"): String = envelope(
        """
        <u:GetCurrentConnectionIDsResponse xmlns:u="${CM.serviceType}">
          <ConnectionIDs>$ids</ConnectionIDs>
        </u:GetCurrentConnectionIDsResponse>
        """.trimIndent()
    )

    /**
     * Every field except ProtocolInfo is fixed: both instance IDs are 0, there is no peer manager,
     * PeerConnectionID is -1 and Direction is Input. Only protocolInfo is escaped.
     */
    fun getCurrentConnectionInfo(protocolInfo: String): String = envelope(
        """
        <u:GetCurrentConnectionInfoResponse xmlns:u="${CM.serviceType}">
          <RcsID>0</RcsID>
          <AVTransportID>0</AVTransportID>
          <ProtocolInfo>${XmlUtil.escape(protocolInfo)}</ProtocolInfo>
          <PeerConnectionManager></PeerConnectionManager>
          <PeerConnectionID>-1</PeerConnectionID>
          <Direction>Input</Direction>
          <Status>OK</Status>
        </u:GetCurrentConnectionInfoResponse>
        """.trimIndent()
    )

    /**
     * Reports exactly one preset name, FactoryDefaults.
     */
    fun listPresets(): String = envelope(
        """
        <u:ListPresetsResponse xmlns:u="${RCS.serviceType}">
          <CurrentPresetNameList>FactoryDefaults</CurrentPresetNameList>
        </u:ListPresetsResponse>
        """.trimIndent()
    )

    /**
     * Reports the full signed 16-bit range, Short.MIN_VALUE to Short.MAX_VALUE, as the dB bounds.
     */
    fun getVolumeDbRange(): String = envelope(
        """
        <u:GetVolumeDBRangeResponse xmlns:u="${RCS.serviceType}">
          <MinValue>-32768</MinValue>
          <MaxValue>32767</MaxValue>
        </u:GetVolumeDBRangeResponse>
        """.trimIndent()
    )
}
