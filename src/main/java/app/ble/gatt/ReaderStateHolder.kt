package app.ble.gatt

/** Handed to the central monitor by the connection manager; the monitor keeps it and reads nothing of it yet. */
class ReaderStateHolder

/** Handed to the central monitor by the connection manager; the monitor asks NetworkTriggerHelper instead. */
class NetworkHelper

/** What the connection manager's state holder keeps for the app: its reader connection listener. */
typealias ReaderCallback = com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
