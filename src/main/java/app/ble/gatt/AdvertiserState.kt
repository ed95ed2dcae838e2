package app.ble.gatt

/**
 * What the peripheral-mode advertiser has running: its connectable and its timed advertisements.
 * The advertiser's callbacks change it from Bluetooth threads, so it is also the lock they take.
 */
open class AdvertiserState {
    var connectable = false
    var timed = false
}
