/*
 * Wires up and runs the indoor-location SDK as extension functions on IndoorLocationManager.
 * start() checks the org id and scans for an org BLE beacon (or skips the scan when
 * SharedPrefUtils reports the internal app running), and startSDK() then checks the token, builds
 * the service graph through bootstrap() and fetches kill-switch data. Unless that check disables
 * the SDK, enrollAndStart() enrolls the client and starts the central service. The config,
 * environment, services, callback and the isSDKStarted and isSDKInitiated flags all live on the
 * manager, so the factories below work only after startSDK() has set config and environment.
 */
package com.dranotia.android.utils

import android.content.Context

import com.dranotia.android.Client
import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.MistEvent
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.model.response.KillSwitch
import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.data.repositories.RealEnrollmentRepository
import com.dranotia.android.data.source.local.SDKSharedPreference
import com.dranotia.android.data.source.remote.rest.RESTDataSource
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocket
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketClient
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener
import com.dranotia.android.domain.model.KillSwitchClientInfo
import com.dranotia.android.domain.model.dr.DRGeoRefCache
import com.dranotia.android.domain.usecase.CentralCallbackManager
import com.dranotia.android.domain.usecase.ServicesContainer
import com.dranotia.android.domain.usecase.killswitch.KillSwitchError
import com.dranotia.android.domain.usecase.killswitch.KillSwitchUtils
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.BLEService
import com.dranotia.android.domain.usecase.service.BLEServiceListener
import com.dranotia.android.domain.usecase.service.CDNKillSwitchService
import com.dranotia.android.domain.usecase.service.CentralService
import com.dranotia.android.domain.usecase.service.DRService
import com.dranotia.android.domain.usecase.service.EPService
import com.dranotia.android.domain.usecase.service.KillSwitchCallback
import com.dranotia.android.domain.usecase.service.KillSwitchService
import com.dranotia.android.domain.usecase.service.MistClientService
import com.dranotia.android.domain.usecase.service.RealBLEService
import com.dranotia.android.domain.usecase.service.RealCentralService
import com.dranotia.android.domain.usecase.service.RealDRService
import com.dranotia.android.domain.usecase.service.RealEPService
import com.dranotia.android.domain.usecase.service.RealMistClientService
import com.dranotia.android.domain.usecase.service.RealSensorService
import com.dranotia.android.domain.usecase.service.RealSessionService
import com.dranotia.android.domain.usecase.service.SensorService
import com.dranotia.android.domain.usecase.service.SessionService
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.EPServiceContainer
import com.dranotia.android.domain.usecase.websocket.EPTelemetryService
import com.dranotia.android.domain.usecase.websocket.RealEPAuthorizationService
import com.dranotia.android.domain.usecase.websocket.RealEPLocationService
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.LogLevel
import com.dranotia.android.external.config.MistConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val EMPTY_ENROLLMENT_RESPONSE = "EMPTY response in enrollment"
/**
 * Cached across calls and shared by startSDK and enrollAndStart, so the orgId set after enrollment
 * is still there when the kill switch is checked again.
 */
private var killSwitchClientInfo: KillSwitchClientInfo? = null
private var killSwitch: KillSwitch? = null

/**
 * The factories dereference config and environment with !!, so this may run only after startSDK
 * has set both. The sessionService built here goes to centralService. clientService() builds its
 * own separate RealSessionService through this.sessionService().
 */
internal fun bootstrap(): ServicesContainer {
    val killSwitchService = IndoorLocationManager.killSwitchService()
    val mistClientService = IndoorLocationManager.clientService()
    val sessionService = IndoorLocationManager.sessionService()
    val centralService = IndoorLocationManager.centralService(sessionService)
    return ServicesContainer(killSwitchService, sessionService, mistClientService, centralService)
}

/**
 * Each of the four cache arguments is a separate RealCacheRepository instance, so the caches do
 * not share state.
 */
internal fun IndoorLocationManager.sensorService(): SensorService = RealSensorService(
    this.config!!,
    RealCacheRepository(),
    RealCacheRepository(),
    RealCacheRepository(),
    RealCacheRepository()
)

/**
 * The listener returned by getBleServiceListener lets beacon detection call back into startSDK.
 * Each call builds a new RealBLEService, so the service used in start() is a different instance
 * from the one held by the central service.
 */
internal fun IndoorLocationManager.bleService(): BLEService = RealBLEService(
    config = this.config!!,
    bleCache = RealBLECacheRepository(),
    bleServiceListener = this.getBleServiceListener()
)

internal fun IndoorLocationManager.clientService(): MistClientService = RealMistClientService(
    enrollmentRepository = RealEnrollmentRepository(
        localDataSource = SDKSharedPreference(this.sessionService()),
        remoteDataSource = RESTDataSource(environment = this.environment!!)
    )
)

internal fun IndoorLocationManager.sessionService(): SessionService = RealSessionService(this.config!!)

internal fun IndoorLocationManager.killSwitchService(): KillSwitchService =
    CDNKillSwitchService(this.config!!)

/**
 * Throws if DRGeoRefCache.getInstance() returns null.
 */
internal fun IndoorLocationManager.drService(): DRService =
    RealDRService(geoRefCache = DRGeoRefCache.getInstance()!!)

/**
 * Builds one OkhttpWebsocket and one listener and hands both to the authorization, REST and
 * location services. All of them also receive the epDataFlow passed in, so every message source on
 * the socket feeds that single flow.
 */
internal fun IndoorLocationManager.websocketService(
    drService: DRService,
    sessionService: SessionService,
    epDataFlow: EPDataFlow
): EPService {
    val websocketClient = OkhttpWebsocketClient(this.config!!, this.environment!!)
    val listener = OkhttpWebsocketListener(epDataFlow)
    // The request comes from the same client before the socket is built, so environment and config
    // must already be valid here.
    val websocket = OkhttpWebsocket(
        websocketClient = websocketClient,
        listener = listener,
        request = websocketClient.createRequest()
    )
    val mutualChallengeResponse = MutualChallengeResponse()
    val epAuthorizationService = RealEPAuthorizationService(
        mistWebsocket = websocket,
        mrc = mutualChallengeResponse,
        websocketListener = listener,
        sessionService = sessionService,
        epDataFlow = epDataFlow
    )
    val epRestService = RealEPRestService(
        websocket = websocket,
        listener = listener,
        drService = drService,
        dataFlow = epDataFlow
    )
    val epLocationService = RealEPLocationService(
        websocket = websocket,
        listener = listener,
        drService = drService,
        dataFlow = epDataFlow
    )
    val epTelemetryService = EPTelemetryService()
    val epServiceContainer = EPServiceContainer(
        epAuthorizationService = epAuthorizationService,
        epRestService = epRestService,
        epLocationService = epLocationService,
        epTelemetryService = epTelemetryService,
        drService = drService,
        listener = listener
    )
    return RealEPService(epServiceContainer, epDataFlow)
}

/**
 * One EPDataFlow is created here and shared by the websocket services, the CentralCallbackManager
 * and RealCentralService. One DRService instance is also shared by the EP services and the central
 * service. This lets events from the socket reach the callback manager without further wiring.
 */
internal fun IndoorLocationManager.centralService(sessionService: SessionService): CentralService {
    val epDataFlow = EPDataFlow()
    val bleService = this.bleService()
    val sensorService = this.sensorService()
    val drService = this.drService()
    val websocketService = this.websocketService(drService, sessionService, epDataFlow)
    val centralCallbackManager = CentralCallbackManager(epDataFlow)
    return RealCentralService(
        bleService = bleService,
        sensorService = sensorService,
        epService = websocketService,
        drService = drService,
        bleCache = RealBLECacheRepository(),
        environment = this.environment!!,
        config = this.config!!,
        offlineRequestCache = RealCacheRepository(),
        centralCallbackManager = centralCallbackManager,
        dataFlow = epDataFlow
    )
}

/**
 * Copies the callback as it is when called. If indoorLocationCallback is assigned later, the
 * callback manager keeps the old one until this runs again. Does nothing when services is still
 * null.
 */
internal fun IndoorLocationManager.setCallbacks() {
    this.services?.centralService?.centralCallbackManager?.indoorLocationCallback =
        this.indoorLocationCallback
}

internal fun IndoorLocationManager.startServices(client: Client) {
    this.services?.centralService?.start(client)
}

/**
 * Creates the shared info on first use. Later calls only swap in the newer config, so fields set
 * earlier, such as orgId, are kept.
 */
private fun IndoorLocationManager.getKillSwitchClientInfo(config: MistConfiguration): KillSwitchClientInfo {
    if (killSwitchClientInfo == null) {
        killSwitchClientInfo = KillSwitchClientInfo(config)
    } else {
        killSwitchClientInfo!!.config = config
    }
    return killSwitchClientInfo!!
}

/**
 * Sets config before anything else, because bootstrap and its factories read it.
 */
internal fun IndoorLocationManager.startSDK(config: MistConfiguration) {
    this.config = config
    MistLogger.info("MistSDK Version ${DeviceInfo.getSDKVersion(config.context.get())}")
    // A batteryUsage set on the manager overrides the one in the passed config.
    if (this.batteryUsage != null) config.batteryUsage = batteryUsage!!
    this.environment = Utility.getEnvironment(config.token)
    // An unusable token yields a null environment. Returning here leaves services unbuilt, so
    // later calls that go through services?. do nothing.
    if (this.environment == null) {
        MistLogger.error("Invalid MistSDK Token")
        return
    }
    SharedPrefUtils.init(config.context.get()!!)
    this.services = bootstrap()
    this.setCallbacks()
    // The outcome decides whether enrollment runs. A success that passes the check, or a plain
    // failure, leads to enrollAndStart. A disabling success, or onError, calls stop() and clears
    // isSDKStarted.
    this.services?.killSwitchService?.fetchKillSwitchData(object : KillSwitchCallback {

        override fun onSuccess(killSwitch: KillSwitch, killSwitchUrl: String) {
            val shouldKill = KillSwitchUtils.shouldKill(
                killSwitchClientInfo = getKillSwitchClientInfo(config),
                killSwitch = killSwitch

            )
            if (shouldKill) {
                MistLogger.error(KillSwitchError.OPERATIONALLY_DISABLED.errorMessage)
                this@startSDK.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.operationalFileRelated))
                stop()
                this@startSDK.isSDKStarted = false
                return
            } else {
                // The guard keeps a repeated fetch from enrolling a second time while the SDK is
                // already running.
                if (!this@startSDK.isSDKStarted) {
                    enrollAndStart(config)
                }
            }
        }

        override fun onError(errorMessage: String, killSwitchUrl: String) {
            MistLogger.error(errorMessage)
            this@startSDK.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.operationalFileRelated))
            stop()
            this@startSDK.isSDKStarted = false
            return
        }

        // A failure is reported with the same operationalFileRelated error as onError, yet
        // enrollment still goes ahead. The listener may therefore get an error event and later a
        // client-info event.
        override fun onFailure(failureMessage: String, killSwitchUrl: String) {
            MistLogger.error(failureMessage)
            this@startSDK.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.operationalFileRelated))
            if (!this@startSDK.isSDKStarted) {
                enrollAndStart(config)
            }
            return
        }

    })
    return
}

/**
 * Runs on a new Default-dispatcher scope, so results reach the callback off the caller's thread.
 * The second getClient argument is always an empty string here.
 */
private fun IndoorLocationManager.enrollAndStart(config: MistConfiguration) {
    CoroutineScope(Dispatchers.Default).launch {
        this@enrollAndStart.services?.mistClient?.getClient(
            config.token,
            ""
        )?.collect { enrollment ->
            when (enrollment) {
                is BaseResponse.Success -> {
                    // A success without data ends only this emission. No event is sent and the SDK
                    // is not started.
                    val client = enrollment.data ?: return@collect
                    // orgId has to be set before the check below, so KillSwitchUtils sees the
                    // enrolled org.
                    getKillSwitchClientInfo(config).orgId = client.orgId.toString()
                    val killSwitchConfig =
                        SharedPrefUtils.getKillSwitchConfig(config.context.get())
                    // A missing cached kill switch config is treated as disabled
                    val shouldKill = killSwitchConfig == null || KillSwitchUtils.shouldKill(
                        killSwitchClientInfo = getKillSwitchClientInfo(config),
                        killSwitch = killSwitchConfig
                    )
                    if (shouldKill) {
                        MistLogger.error(KillSwitchError.OPERATIONALLY_DISABLED.errorMessage)
                        this@enrollAndStart.indoorLocationCallback?.onReceiveEvent(
                            MistEvent.OnError(
                                ErrorType.operationalFileRelated
                            )
                        )
                        return@collect
                    }
                    // The listener receives the client info before the services start, and
                    // isSDKStarted turns true only after startServices returns.
                    this@enrollAndStart.indoorLocationCallback?.onReceiveEvent(
                        MistEvent.OnReceivedClientInfo(client)
                    )
                    MistLogger.info("Client Session: OrgId => ${client.orgId} UUID => ${client.deviceId}")
                    this@enrollAndStart.startServices(client)
                    this@enrollAndStart.isSDKStarted = true
                }

                is BaseResponse.Empty -> {
                    MistLogger.error("Client Session - failed to retrieve client session")
                    this@enrollAndStart.indoorLocationCallback?.onReceiveEvent(
                        MistEvent.OnError(
                            ErrorType.failedToEnroll
                        )
                    )
                }

                is BaseResponse.Error -> {
                    MistLogger.error("Mist Client Enrollment Failed with error: ${enrollment.errorMessage}")
                    this@enrollAndStart.indoorLocationCallback?.onReceiveEvent(
                        MistEvent.OnError(
                            ErrorType.failedToEnroll
                        )
                    )
                }
            }
        }
    }
}

/**
 * The flag is cleared before stopping, so a later startSDK kill-switch success passes the
 * isSDKStarted guard and enrolls again.
 */
internal fun IndoorLocationManager.stopSDK() {
    this.isSDKStarted = false
    this.services?.centralService?.stop()
}

internal fun IndoorLocationManager.changeClientName(clientName: String) {
    // A missing callback does not stop the request. The method logs and then carries on.
    if (this.indoorLocationCallback == null) {
        MistLogger.error("Please set indoorLocationCallback for SDK to be returning relevant info back")
        this.indoorLocationCallback?.onReceiveEvent(
            MistEvent.OnError(ErrorType.clientInformationCallbackMissing)
        )
    }
    if (this.services == null || this.services?.centralService == null) {
        return
    }
    // Results go through the callback held by the centralCallbackManager, the one copied in
    // setCallbacks, rather than through this.indoorLocationCallback. For each emission, a client
    // with a non-null id is reported as client info, and a null client or id becomes notConnected.
    CoroutineScope(Dispatchers.Default).launch {
        services?.centralService?.updateClientInfo(clientName)?.collect { client ->
            if (client?.id != null) {
                this@changeClientName.services?.centralService?.centralCallbackManager?.indoorLocationCallback?.onReceiveEvent(
                    MistEvent.OnReceivedClientInfo(client)
                )
            } else {
                this@changeClientName.services?.centralService?.centralCallbackManager?.indoorLocationCallback?.onReceiveEvent(
                    MistEvent.OnError(ErrorType.notConnected)
                )
            }
        }
    }
}

internal fun IndoorLocationManager.getClientName() {
    if (this.indoorLocationCallback == null) {
        MistLogger.error("Please set indoorLocationCallback for SDK to be returning relevant info back")
        this.indoorLocationCallback?.onReceiveEvent(
            MistEvent.OnError(ErrorType.clientInformationCallbackMissing)
        )
    }
    if (this.services == null || this.services?.centralService == null) {
        return
    }
    CoroutineScope(Dispatchers.Default).launch {
        // Reports every value the clientInfo flow emits, with the same rule as changeClientName: a
        // non-null id gives client info, anything else gives notConnected.
        services?.centralService?.clientInfo?.collect { client ->
            if (client?.id != null) {
                this@getClientName.services?.centralService?.centralCallbackManager?.indoorLocationCallback?.onReceiveEvent(
                    MistEvent.OnReceivedClientInfo(client)
                )
            } else {
                this@getClientName.services?.centralService?.centralCallbackManager?.indoorLocationCallback?.onReceiveEvent(
                    MistEvent.OnError(ErrorType.notConnected)
                )
            }
        }
    }
}

internal fun IndoorLocationManager.getBleServiceListener(): BLEServiceListener =
    object : BLEServiceListener {
        // Only the first detection starts the SDK. isSDKInitiated is set even when config is null,
        // so later detections do nothing in that case too.
        override fun onOrgBeaconDetected() {
            if (!this@getBleServiceListener.isSDKInitiated) {
                config?.let {
                    this@getBleServiceListener.startSDK(it)
                }
                this@getBleServiceListener.isSDKInitiated = true
            }
            return
        }

        // Sends noMistBeacon each time the BLE service reports it is still waiting.
        override fun waitingForOrgBeacon() {
            this@getBleServiceListener.log.error("PreCheck - No Mist BLE Beacon found!")
            this@getBleServiceListener.indoorLocationCallback?.onReceiveEvent(
                MistEvent.OnError(
                    ErrorType.noMistBeacon
                )
            )
        }
    }

internal fun IndoorLocationManager.start(config: MistConfiguration) {
    // enableLog is compared with true, so a null value turns logging off. A null logLevel falls
    // back to INFO.
    this.log.loggable = config.enableLog == true
    this.log.logLevel = config.logLevel ?: LogLevel.INFO
    this.config = config
    // When the internal app is running, the beacon precheck is skipped. isSDKInitiated is set
    // first so that a beacon detection later on cannot start the SDK a second time.
    if (SharedPrefUtils.isMistInternalAppIsRunning(config.context.get()!!)) {
        this@start.isSDKInitiated = true
        startSDK(config)
        return
    }
    when {
        // Example: an orgId of 22 characters fails on length, and 23 spaces fail as blank. Either
        // way incorrectOrgId is sent and no scan starts. A non-blank orgId of 23 or more
        // characters starts the BLE scan, and onOrgBeaconDetected then calls startSDK.
        config.orgId.isBlank() || config.orgId.length < 23 ->
            this.indoorLocationCallback?.onReceiveEvent(
                MistEvent.OnError(error = ErrorType.incorrectOrgId)
            )

        else -> this.bleService().start(config.orgId)
    }
}

/**
 * Only initializes SharedPrefUtils with the given context. It starts nothing, and startSDK
 * initializes SharedPrefUtils again from the config's context.
 */
fun IndoorLocationManager.initContext(context: Context) {
    SharedPrefUtils.init(context)
}
