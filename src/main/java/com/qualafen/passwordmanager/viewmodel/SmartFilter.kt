package com.qualafen.passwordmanager.viewmodel

/** Pre-built filters for the vault list. */
enum class SmartFilter { ALL, FAVORITES, RECENT, SHARED, WEAK, REUSED, STALE }
