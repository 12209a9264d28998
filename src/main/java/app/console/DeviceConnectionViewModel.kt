/*
 * Holds the state of a device connection screen as LiveData and runs a connection to one recorder
 * or console through a DeviceServiceClient. connectToDevice clears earlier state, picks a
 * connection by device type and creates a new client wired to connectionCallback. The callback's
 * replies update the state codes, the connection state and the console data. For a console,
 * requestConsoleState must come before requestAdcChannelInfo, because the ADC reply is used only
 * once the status reply has filled the endpoints. On any error resetStates runs, which drops the
 * client.
 */
package app.console

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.device.AppLog
import app.device.ByteUtils
import app.device.ConnectionState
import app.device.DeviceStreamParser
import app.device.DeviceStreamParser.BluetoothEndpoint
import app.sensor.ConsoleStatus
import app.sensor.NoxDevice
import app.sensor.NoxDevice.DeviceType2 as DeviceType
import app.sensor.Packet
import app.serial.DeviceServiceClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import logging.Logger
import org.json.JSONException
import org.json.JSONObject

class DeviceConnectionViewModel(application: Application) : AndroidViewModel(application) {

  /**
   * Records which console request is outstanding; onConsoleResponse handles a reply only when its
   * request ID matches this state, so each request method sets it before sending.
   */
  enum class ConsoleState {
    Off,
    StartedConsoleConnection,
    ConsoleStatusRequested,
    AdcChannelInfoRequested,
  }

  /**
   * Set from outside through setWaitingState; resetStates returns it to Off.
   */
  enum class WakeupState {
    Off,
    WaitingForWakeup,
    WaitingForRecorderConnection,
    WaitingForConfiguration,
    WaitingForAppConnection,
    Done,
  }

  /**
   * onServiceState copies stateCode here before overwriting it, so this holds the state code
   * before the latest one; resetStates zeroes both.
   */
  var prevStateCode = 0
  var stateCode = 0
  var attachedState = 0
  var currentDevice: NoxDevice? = null
    private set
  var cmdEndpoint: BluetoothEndpoint? = null
  var dataEndpoint: BluetoothEndpoint? = null
  var adcEndpoint: BluetoothEndpoint? = null
  var isConfigured = false
  /**
   * Keyed by bda, and LinkedHashMap keeps the order devices were given in, which is the order
   * visibleDevices lists them.
   */
  private var devicesById = LinkedHashMap<String, NoxDevice>()

  // Device list presentation state
  private val _scanning = MutableLiveData(false)
  val scanning: LiveData<Boolean> get() = _scanning
  /**
   * Read once from the stored setting at creation; refreshOnlineMode reads it again later.
   */
  private val _onlineMode = MutableLiveData(ByteUtils.getBooleanSetting(application.applicationContext, "isinonlinemode"))
  val onlineMode: LiveData<Boolean> get() = _onlineMode
  /**
   * visibleDevices is computed rather than observable, so this counter rises on each list or mode
   * change to tell observers to read it again.
   */
  private val _updateCounter = MutableLiveData(0)
  val updateCounter: LiveData<Int> get() = _updateCounter

  private val _connectionState = MutableLiveData(ConnectionState.Disconnected)
  val connectionState: LiveData<ConnectionState> get() = _connectionState
  private val _authFailed = MutableLiveData(false)
  val authFailed: LiveData<Boolean> get() = _authFailed
  private val _serviceHolder = MutableLiveData<DeviceServiceClient?>()
  val serviceHolder: LiveData<DeviceServiceClient?> get() = _serviceHolder

  // Error message channel
  private val _messages = Channel<String>(Channel.RENDEZVOUS)
  /**
   * The rendezvous channel holds no buffer, so send suspends until a collector takes the message;
   * receiveAsFlow hands each message to a single collector.
   */
  val messageFlow: Flow<String> = _messages.receiveAsFlow()

  var consoleToken: String = ""

  var consoleState = ConsoleState.Off
  private val _consoleStatus = MutableLiveData<ConsoleStatus?>()
  val consoleStatus: LiveData<ConsoleStatus?> get() = _consoleStatus
  private val _kvdbValue = MutableLiveData<JSONObject?>()
  val kvdbValue: LiveData<JSONObject?> get() = _kvdbValue
  private val _waitingState = MutableLiveData(WakeupState.Off)
  val waitingState: LiveData<WakeupState> get() = _waitingState

  // ---------------- Derived presentation state ----------------

  fun refreshOnlineMode() {
    val newMode = ByteUtils.getBooleanSetting(getApplication<Application>().applicationContext, "isinonlinemode")
    // Bumps the counter only on a real change, so an unchanged setting does not refresh the list.
    if (_onlineMode.value != newMode) {
      _onlineMode.value = newMode
      bumpUpdateCounter()
    }
  }

  private fun bumpUpdateCounter() {
    // A null value counts as 0, so the first bump gives 1.
    _updateCounter.value = (_updateCounter.value ?: 0) + 1
  }

  fun setDevices(devices: List<NoxDevice>) {
    // associateBy keeps the last device for a repeated bda, e.g. two entries with the same address
    // leave only the second.
    devicesById = LinkedHashMap(devices.associateBy { it.bda })
    bumpUpdateCounter()
  }

  // ---------------- Connection callback ----------------

  private val connectionCallback = object : DeviceServiceClient.ServiceListener() {
    // Resets first so observers see Disconnected, then sends the error from a coroutine because
    // send suspends until it is collected.
    override fun onError(error: String) {
      super.onError(error)
      resetStates()
      viewModelScope.launch {
        _messages.send(error)
      }
    }

    override fun onServiceState(state: Int, address: String?) {
      super.onServiceState(state, address)
      Logger.log.e("btServiceMessageA1StateChange %d %s ", state, address)
      prevStateCode = stateCode
      stateCode = state

      // Every service state report marks the connection Connected, whatever the state value.
      setConnectionState(ConnectionState.Connected)
    }

    override fun onAddressesChanged(state: Int, recorderAddress: String?, consoleAddress: String?, c1AdcAddress: String?) {
      super.onAddressesChanged(state, recorderAddress, consoleAddress, c1AdcAddress)
      Logger.log.e("btServiceMessageAttached %d %s %s %s", state, recorderAddress, consoleAddress, c1AdcAddress)
      attachedState = state
    }

    override fun onConsoleResponse(requestID: Int, responseCode: Int, data: JSONObject) {
      super.onConsoleResponse(requestID, responseCode, data)
      AppLog.log.i("consoleServiceGotMessageReply: code: $requestID,  result: $responseCode")

      // Code 13 sets only the auth-failed flag and keeps the connection; any other nonzero code
      // resets everything; 0 goes on to parse the endpoints.
      if (consoleState == ConsoleState.ConsoleStatusRequested && requestID == 1 /* REQUEST_CONSOLE_STATUS */) {
        if (responseCode == 13 /* CR_ERR_AUTH_FAILED */) {
          Logger.log.d("consoleServiceGotMessageReply: ERROR AUTH FAILED")
          setAuthFailed(true)
        } else if (responseCode != 0 /* CR_ERR_OK */) {
          Logger.log.d("consoleServiceGotMessageReply: SOME ERROR: %d ", responseCode)
          resetStates()
        } else {
          try {
            val parser = DeviceStreamParser.instance
            // Endpoints are looked up by name in the reply; a JSONException marks the connection
            // Disconnected and clears consoleState but keeps the client.
            val c = parser.findBluetoothEndpoint(data, "NOX-V2-CMD")
            cmdEndpoint = c
            dataEndpoint = parser.findBluetoothEndpoint(data, "NOX-V2-DATA")
            adcEndpoint = parser.findBluetoothEndpoint(data, "ADC")
            _consoleStatus.value = ConsoleStatus.companion.fromJson(data)
          } catch (e: JSONException) {
            e.printStackTrace()
            setConnectionState(ConnectionState.Disconnected)
            consoleState = ConsoleState.Off
          }
        }
      } else if (consoleState == ConsoleState.AdcChannelInfoRequested && requestID == 14 /* REQUEST_KVDB_GET */) {
        // A reply for another key is only logged; the endpoints must already be set by the status
        // reply, or everything is reset.
        val responseKey = data.optString("kvdb_key")
        if ("adc_channelinfo" != responseKey) {
          Logger.log.e("Wrong key returned from kvdb request: %s", responseKey ?: "")
        } else if (dataEndpoint == null || cmdEndpoint == null) {
          Logger.log.e("Error: Data endpoints are null!")
          resetStates()
        } else {
          var json = data.optJSONObject("kvdb_value")
          // A missing or JSON null value becomes an empty object, so observers get a non-null
          // value on success.
          if (json == null || json == JSONObject.NULL) { json = JSONObject() }
          _kvdbValue.value = json
        }
      }
    }

    override fun onConsoleAddress(state: Int, address: String?) {
      super.onConsoleAddress(state, address)
      Logger.log.e("consoleServiceMessageStateChange %d %s", state, address)
      attachedState = serviceState
      // A state of 0 tears the whole connection down; any other state marks it Connected.
      if (state == 0) {
        resetStates()
      } else {
        setConnectionState(ConnectionState.Connected)
      }
    }
  }

  // ---------------- Actions ----------------

  fun setConnectionState(state: ConnectionState) {
    Logger.log.d("ConnectionState true: %s", state.toString())
    AppLog.log.i("ConnectionState: $state")
    _connectionState.value = state
  }
  fun setAuthFailed(state: Boolean) {
    _authFailed.value = state
  }

  fun setScanning(state: Boolean) {
    // Repeated calls with the same value do nothing; starting a scan empties the list, while
    // stopping keeps the devices found.
    if (scanning.value == state) return
    _scanning.value = state
    if (state) {
      devicesById.clear()
      bumpUpdateCounter()
    }
  }

  override fun onCleared() {
    super.onCleared()
    // Closes the service connection when the ViewModel goes away so the client is not left bound.
    _serviceHolder.value?.disconnectService()
    _serviceHolder.value = null
  }

  fun abortConnectedDevice() {
    Logger.log.d("abortConnectedDevice")
    AppLog.log.v("Aborted")
    // Does nothing without a current device or client; recorders use sendDisconnect, a C1 console
    // uses consoleDisconnect, other types are ignored.
    val dev = currentDevice ?: return
    val service = serviceHolder.value ?: return
    when (dev.deviceType) {
      DeviceType.A1, DeviceType.T3, DeviceType.A1s -> {
        service.sendDisconnect()
      }

      DeviceType.C1 -> {
        service.consoleDisconnect()
      }

      else -> {}
    }
  }

  fun connectToDevice(device: NoxDevice) {
    // A second call while a connection is in progress is ignored.
    if (connectionState.value == ConnectionState.Connecting) return

    val context = getApplication<Application>().applicationContext
    Logger.log.e("connectToDevice BDA: %s", device.bda)
    // Drops the previous client and clears all state, so the Connecting state below is set on a
    // clean slate.
    resetStates()

    val prefs: SharedPreferences = context.getSharedPreferences("device.conn", Context.MODE_PRIVATE)
    prefs.edit().remove("device.serial").apply()
    currentDevice = device

    setConnectionState(ConnectionState.Connecting)

    // decide type: 0 = classic (A1/T3), 1 = BLE (A1s), 2 = console (C1)
    val type = when (device.deviceType) {
      DeviceType.A1, DeviceType.T3 -> 0
      DeviceType.A1s -> 1
      DeviceType.C1 -> 2
      else -> {
        // An unknown type leaves currentDevice set but returns Disconnected without creating a
        // client.
        Logger.log.w("connectToDevice ERROR, unknown type")
        setConnectionState(ConnectionState.Disconnected)
        return
      }
    }

    // Stores whether this connection is BLE; true only for A1s.
    context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE)
      .edit().putBoolean("conn.meta.isble", type == 1).apply()

    serviceHolder.value?.disconnectService()
    // Each connection gets a new client that shares the same callback object.
    _serviceHolder.value = DeviceServiceClient(context, connectionCallback)
    when (type) {
      0 -> {
        consoleState = ConsoleState.Off
        // The boolean chooses the link: false for classic A1/T3, true for BLE A1s; a C1 pairs
        // through consolePair instead.
        serviceHolder.value?.connect(device.bda, false)
      }

      1 -> {
        consoleState = ConsoleState.Off
        serviceHolder.value?.connect(device.bda, true)
      }

      2 -> {
        serviceHolder.value?.consolePair(device.bda)
      }

      else -> {}
    }
  }

  fun requestAdcChannelInfo(passwordHash: Int) {
    // Builds the body {"key":"adc_channelinfo"} as UTF-8 bytes and signs the packet with the hash
    // of "user" and the given password hash.
    val inObject = JSONObject()
    try {
      inObject.put("key", "adc_channelinfo")
    } catch (e: JSONException) {
      e.printStackTrace()
    }
    val data = inObject.toString().toByteArray(Charsets.UTF_8)
    val user = Packet.companion.hashPassword("user")
    val pkt = Packet(14 /* REQUEST_KVDB_GET */, 0, -1, user, passwordHash, data)
    // Set before sending so the reply passes the check in onConsoleResponse; with no client the
    // state changes but nothing is sent.
    consoleState = ConsoleState.AdcChannelInfoRequested
    val bk = _serviceHolder.value
    if (bk != null) {
      bk.sendConsoleCommand(pkt)
    }
  }

  fun requestConsoleState(password: String) {
    Logger.log.e("requestConsoleState")
    // Set before the client check, so it changes even when no request goes out; the request body
    // is an empty JSON object.
    consoleState = ConsoleState.ConsoleStatusRequested
    val bk = _serviceHolder.value
    if (bk != null) {
      val r = JSONObject()
      val pkt = Packet.companion.createPacket(1 /* REQUEST_CONSOLE_STATUS */, r, "user", password)
      bk.sendConsoleCommand(pkt)
    }
  }

  /**
   * Clears connection data but leaves consoleState, currentDevice and the device list; after it,
   * requests send nothing until connectToDevice makes a new client.
   */
  fun resetStates() {
    Logger.log.d("resetStates")
    setConnectionState(ConnectionState.Disconnected)
    setAuthFailed(false)
    isConfigured = false
    prevStateCode = 0
    stateCode = 0
    attachedState = 0
    adcEndpoint = null
    cmdEndpoint = null
    _consoleStatus.value = null
    dataEndpoint = null

    _waitingState.value = WakeupState.Off

    serviceHolder.value?.disconnectService()
    // The service is told to disconnect and stop before the client is dropped, so later callbacks
    // have nothing to act on.
    serviceHolder.value?.stopCommService()
    _serviceHolder.value = null
  }

  /**
   * Only updates and logs the value; moving between wakeup steps is up to the caller.
   */
  fun setWaitingState(state: WakeupState) {
    Logger.log.d("Setting A1C1 waiting state: %s", state.name)
    _waitingState.value = state
  }

  // -------- Derived filtered list --------

  val visibleDevices: List<NoxDevice>
    get() {
      // Lists the demo device first when allowed, then C1 devices in online mode or the other
      // types otherwise; e.g. offline with [A1, C1, T3] gives [A1, T3].
      val ordered = ArrayList(devicesById.values)
      val out = mutableListOf<NoxDevice>()
      val ctx: Context = getApplication<Application>().applicationContext
      val demoAllowed = ByteUtils.getBooleanSetting(ctx, "allow_demo_device")
      if (demoAllowed) out += NoxDevice.helper.createDemoDevice()


      // The LiveData is created with a value and only ever set from the boolean setting, so the
      // forced non-null read finds a value.
      val onlineMode = _onlineMode.value!!

      val filtered = ordered.filter {
        if (it.deviceType == DeviceType.C1) onlineMode
        else !onlineMode
      }


      out += filtered
      return out
    }

}
