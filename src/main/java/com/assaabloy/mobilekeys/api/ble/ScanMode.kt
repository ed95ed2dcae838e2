package com.assaabloy.mobilekeys.api.ble

/** What the radio scan favours: battery (faster once readers are in range) or finding readers fast. */
enum class ScanMode { OPTIMIZE_POWER_CONSUMPTION, OPTIMIZE_PERFORMANCE }
