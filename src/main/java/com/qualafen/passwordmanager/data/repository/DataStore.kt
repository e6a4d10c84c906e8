package com.qualafen.passwordmanager.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences store, holding the signed-in session (AuthRepository). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
