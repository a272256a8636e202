/*
 * Gives the four states a screen can be in; only Success carries data.
 */
package com.sollafen.ganadera.ui.viewmodel

/**
 * Estado de la UI genérico.
 */
sealed interface UiState<out T> {
    /**
     * Because T is covariant, these Nothing-typed states fit any UiState<T>.
     */
    object Idle : UiState<Nothing>
    object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
