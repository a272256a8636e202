/*
 * Creates the shared repositories once at process start and keeps them on the Application, so
 * other code reads the same instances.
 */
package com.sollafen.ganadera

import android.app.Application

import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository

class PotreroApplication : Application() {
    lateinit var preferencesRepository: PreferencesRepository
        private set
    lateinit var potreroRepository: PotreroRepository
        private set

    override fun onCreate() {
        super.onCreate()
        preferencesRepository = PreferencesRepository(this)
        // Built after the preferences repository because it takes that instance as a dependency.
        potreroRepository = PotreroRepository(preferencesRepository)
    }
}
