/*
 * Builds, as strings, the device description XML and one SCPD per service for a MediaRenderer.
 * deviceXml writes the device fields from the RendererDescription and one service entry per
 * UpnpService entry. scpdAvt, scpdRcs and scpdCmn each pass a compact table of actions and state
 * variables to scpd, which expands it into the XML. All three tables share the companion's
 * constants, so the InstanceID and Channel entries are spelled the same everywhere; no state is
 * kept, and each call builds a new string.
 */
package io.torsara.domain.upnp

/**
 * The UPnP MediaRenderer:1 device description and the service descriptions (SCPD) of each
 * [UpnpService], at the paths the control server serves them: /scpd/<segment>.xml, control at
 * /ctl/<segment> and events at /evt/<segment>. Each SCPD declares every action [SoapRouter] routes.
 */
class DeviceDescriptionDoc(private val description: RendererDescription) {

    /**
     * Only the values taken from the description are escaped; service types and path segments are
     * written as they are, so they must not hold XML markup characters.
     */
    fun deviceXml(): String = buildString {
        append(XML_HEAD)
        append("""<root xmlns="urn:schemas-upnp-org:device-1-0">""")
        append("<specVersion><major>1</major><minor>0</minor></specVersion>")
        append("<URLBase>${XmlUtil.escape(description.baseUrl)}</URLBase>")
        append("<device>")
        append("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>")
        append("<friendlyName>${XmlUtil.escape(description.friendlyName)}</friendlyName>")
        append("<manufacturer>${XmlUtil.escape(description.manufacturer)}</manufacturer>")
        append("<modelName>${XmlUtil.escape(description.modelName)}</modelName>")
        append("<UDN>${XmlUtil.escape(description.uuid)}</UDN>")
        append("<serviceList>")
        for (service in UpnpService.entries) {
            val segment = service.pathSegment
            append("<service><serviceType>${service.serviceType}</serviceType>")
            // The service id is the fourth colon-separated field of the service type:
            // urn:schemas-upnp-org:service:AVTransport:1 splits into urn, schemas-upnp-org,
            // service, AVTransport and 1, so the id ends in AVTransport; a type with fewer than
            // four fields throws here.
            append("<serviceId>urn:upnp-org:serviceId:${service.serviceType.split(':')[3]}</serviceId>")
            append("<SCPDURL>/scpd/$segment.xml</SCPDURL><controlURL>/ctl/$segment</controlURL>")
            append("<eventSubURL>/evt/$segment</eventSubURL></service>")
        }
        append("</serviceList></device></root>")
    }

    /**
     * Every action takes InstanceID as its first input, and LastChange is the one evented
     * variable. Each name after '=' must appear in the variable list below, since scpd writes the
     * reference without checking it.
     */
    fun scpdAvt(): String = scpd(
        listOf(
            listOf("SetAVTransportURI", INSTANCE, "CurrentURI=AVTransportURI", "CurrentURIMetaData=AVTransportURIMetaData"),
            listOf("Play", INSTANCE, "Speed=TransportPlaySpeed"),
            listOf("Pause", INSTANCE),
            listOf("Stop", INSTANCE),
            listOf("Seek", INSTANCE, "Unit=A_ARG_TYPE_SeekMode", "Target=A_ARG_TYPE_SeekTarget"),
            listOf(
                "GetPositionInfo", INSTANCE, ">Track=CurrentTrack", ">TrackDuration=CurrentTrackDuration",
                ">TrackMetaData=CurrentTrackMetaData", ">TrackURI=CurrentTrackURI", ">RelTime=RelativeTimePosition",
                ">AbsTime=AbsoluteTimePosition", ">RelCount=RelativeCounterPosition", ">AbsCount=AbsoluteCounterPosition",
            ),
            listOf(
                "GetTransportInfo", INSTANCE, ">CurrentTransportState=TransportState",
                ">CurrentTransportStatus=TransportStatus", ">CurrentSpeed=TransportPlaySpeed",
            ),
            listOf(
                "GetMediaInfo", INSTANCE, ">NrTracks=NumberOfTracks", ">MediaDuration=CurrentMediaDuration",
                ">CurrentURI=AVTransportURI", ">CurrentURIMetaData=AVTransportURIMetaData", ">NextURI=NextAVTransportURI",
                ">NextURIMetaData=NextAVTransportURIMetaData", ">PlayMedium=PlaybackStorageMedium",
                ">RecordMedium=RecordStorageMedium", ">WriteStatus=RecordMediumWriteStatus",
            ),
            listOf("GetTransportSettings", INSTANCE, ">PlayMode=CurrentPlayMode", ">RecQualityMode=CurrentRecordQualityMode"),
            listOf(
                "GetDeviceCapabilities", INSTANCE, ">PlayMedia=PossiblePlaybackStorageMedia",
                ">RecMedia=PossibleRecordStorageMedia", ">RecQualityModes=PossibleRecordQualityModes",
            ),
            listOf("GetCurrentTransportActions", INSTANCE, ">Actions=CurrentTransportActions"),
        ),
        listOf(
            "TransportState", "TransportStatus", "TransportPlaySpeed", "CurrentTrack:ui4", "CurrentTrackDuration",
            "CurrentTrackMetaData", "CurrentTrackURI", "RelativeTimePosition", "AbsoluteTimePosition",
            "RelativeCounterPosition:i4", "AbsoluteCounterPosition:i4", "NumberOfTracks:ui4", "CurrentMediaDuration",
            "AVTransportURI", "AVTransportURIMetaData", "NextAVTransportURI", "NextAVTransportURIMetaData",
            "PlaybackStorageMedium", "RecordStorageMedium", "RecordMediumWriteStatus", "CurrentPlayMode",
            "CurrentRecordQualityMode", "PossiblePlaybackStorageMedia", "PossibleRecordStorageMedia",
            "PossibleRecordQualityModes", "CurrentTransportActions", LAST_CHANGE, "A_ARG_TYPE_SeekMode",
            "A_ARG_TYPE_SeekTarget", INSTANCE_VARIABLE,
        ),
    )

    /**
     * Every action takes InstanceID, and the volume and mute ones also take Channel;
     * GetVolumeDBRange reports both bounds through the one VolumeDB variable.
     */
    fun scpdRcs(): String = scpd(
        listOf(
            listOf("SetVolume", INSTANCE, CHANNEL, "DesiredVolume=Volume"),
            listOf("GetVolume", INSTANCE, CHANNEL, ">CurrentVolume=Volume"),
            listOf("SetMute", INSTANCE, CHANNEL, "DesiredMute=Mute"),
            listOf("GetMute", INSTANCE, CHANNEL, ">CurrentMute=Mute"),
            listOf("GetVolumeDBRange", INSTANCE, CHANNEL, ">MinValue=VolumeDB", ">MaxValue=VolumeDB"),
            listOf("ListPresets", INSTANCE, ">CurrentPresetNameList=PresetNameList"),
            listOf("SelectPreset", INSTANCE, "PresetName=A_ARG_TYPE_PresetName"),
        ),
        listOf(
            "Volume:ui2", "Mute:boolean", "VolumeDB:i2", "PresetNameList", LAST_CHANGE,
            "A_ARG_TYPE_Channel", "A_ARG_TYPE_PresetName", INSTANCE_VARIABLE,
        ),
    )

    /**
     * These actions take no InstanceID, and the table has neither LastChange nor the InstanceID
     * variable, so every variable here is written with sendEvents="no".
     */
    fun scpdCmn(): String = scpd(
        listOf(
            listOf("GetProtocolInfo", ">Source=SourceProtocolInfo", ">Sink=SinkProtocolInfo"),
            listOf("GetCurrentConnectionIDs", ">ConnectionIDs=CurrentConnectionIDs"),
            listOf(
                "GetCurrentConnectionInfo", "ConnectionID=A_ARG_TYPE_ConnectionID", ">RcsID=A_ARG_TYPE_RcsID",
                ">AVTransportID=A_ARG_TYPE_AVTransportID", ">ProtocolInfo=A_ARG_TYPE_ProtocolInfo",
                ">PeerConnectionManager=A_ARG_TYPE_ConnectionManager", ">PeerConnectionID=A_ARG_TYPE_ConnectionID",
                ">Direction=A_ARG_TYPE_Direction", ">Status=A_ARG_TYPE_ConnectionStatus",
            ),
        ),
        listOf(
            "SourceProtocolInfo", "SinkProtocolInfo", "CurrentConnectionIDs", "A_ARG_TYPE_ConnectionStatus",
            "A_ARG_TYPE_ConnectionManager", "A_ARG_TYPE_Direction", "A_ARG_TYPE_ProtocolInfo",
            "A_ARG_TYPE_ConnectionID:i4", "A_ARG_TYPE_AVTransportID:i4", "A_ARG_TYPE_RcsID:i4",
        ),
    )

    /**
     * One SCPD. Each action is its name followed by its arguments as "Name=RelatedStateVariable", an
     * output argument prefixed with ">"; each state variable is "Name" (a string) or "Name:dataType".
     */
    private fun scpd(actions: List<List<String>>, variables: List<String>): String = buildString {
        append(XML_HEAD)
        append("""<scpd xmlns="urn:schemas-upnp-org:service-1-0">""")
        append("<specVersion><major>1</major><minor>0</minor></specVersion>")
        append("<actionList>")
        for (action in actions) {
            // The first entry of an action is its name; an empty action list throws
            // NoSuchElementException here.
            append("<action><name>${action.first()}</name><argumentList>")
            for (arg in action.drop(1)) {
                // Destructuring takes the first two parts, so ">Track=CurrentTrack" gives name
                // Track and variable CurrentTrack; an entry without '=' throws, and text after a
                // second '=' is dropped.
                val (name, variable) = arg.removePrefix(">").split('=')
                // The direction is read from the untouched entry, because the ">" was stripped
                // only from the copy that was split.
                val direction = if (arg.startsWith(">")) "out" else "in"
                append("<argument><name>$name</name><direction>$direction</direction>")
                append("<relatedStateVariable>$variable</relatedStateVariable></argument>")
            }
            append("</argumentList></action>")
        }
        append("</actionList><serviceStateTable>")
        for (variable in variables) {
            // "CurrentTrack:ui4" gives name CurrentTrack and type ui4; "TransportState", with no
            // colon, falls back to the default "string" passed to substringAfter.
            val name = variable.substringBefore(':')
            val events = if (name == LAST_CHANGE) "yes" else "no"
            append("""<stateVariable sendEvents="$events"><name>$name</name>""")
            append("<dataType>${variable.substringAfter(':', "string")}</dataType></stateVariable>")
        }
        append("</serviceStateTable></scpd>")
    }

    private companion object {
        /**
         * The declaration ends in CRLF before the root element.
         */
        const val XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
        const val LAST_CHANGE = "LastChange"
        /**
         * The state-variable entry, with its ui4 type, that every INSTANCE argument refers to.
         */
        const val INSTANCE_VARIABLE = "A_ARG_TYPE_InstanceID:ui4"
        const val INSTANCE = "InstanceID=A_ARG_TYPE_InstanceID"
        const val CHANNEL = "Channel=A_ARG_TYPE_Channel"
    }
}
