/*
 * Builds PotreroViewModel from the two repositories held by the application, for ViewModelProvider
 * to call.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.sollafen.ganadera.PotreroApplication

/**
 * Fábrica manual para inyección de dependencias manual.
 */
class ViewModelFactory(private val application: PotreroApplication) : ViewModelProvider.Factory {
    /**
     * The cast holds because the check below ensures T is PotreroViewModel or one of its
     * supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts a request for a supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(PotreroViewModel::class.java)) {
            return PotreroViewModel(application.preferencesRepository, application.potreroRepository) as T
        }
        // Any other class fails at once rather than returning the wrong type.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
