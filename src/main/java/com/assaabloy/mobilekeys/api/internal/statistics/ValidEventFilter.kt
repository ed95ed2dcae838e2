package com.assaabloy.mobilekeys.api.internal.statistics

/** The event kinds the statistics server wants reported, as read from its JSON. */
class ValidEventFilter(val events: Set<String>)
