package com.cyrevik.bukhatir;

/**
 * How audio may be fetched on the current network: streamed freely on an unmetered one, or with
 * care on a metered one.
 */
enum StreamType {
    STREAM,
    METERED
}
