/*
 * Stores app settings, the login session and offline data in a Preferences DataStore obtained
 * through context.getDataStore(). Two establishments, V1 and V2, each keep their own script URL
 * and token, and configFlow exposes the pair of the active one, defaulting to V2 when nothing is
 * stored. sessionFlow maps the login keys to a UserSession. The offline queue, the movement
 * history and the rain records are each stored as one JSON list under a single string key, so
 * every save replaces the whole list and callers must read, change and write it back.
 */
package com.sollafen.ganadera.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.OfflinePendingItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.potreroDataStore: DataStore<Preferences> by preferencesDataStore(name = "potrero_prefs")

private fun Context.getDataStore(): DataStore<Preferences> = potreroDataStore

/**
 * Gson defaults to a new instance but can be passed in, and the same instance parses and writes
 * every stored list.
 */
class PreferencesRepository(
    private val context: Context,
    private val gson: Gson = Gson()
) {
    /**
     * The configuration and session keys are internal, so other code in the module can reach them,
     * while the three list keys are private and used only by the JSON methods below.
     */
    companion object {
        internal val KEY_ESTABLECIMIENTO_ACTIVO = stringPreferencesKey("establecimiento_activo")
        internal val KEY_SCRIPT_URL_V1 = stringPreferencesKey("script_url_v1")
        internal val KEY_API_TOKEN_V1 = stringPreferencesKey("api_token_v1")
        internal val KEY_SCRIPT_URL_V2 = stringPreferencesKey("script_url_v2")
        internal val KEY_API_TOKEN_V2 = stringPreferencesKey("api_token_v2")
        internal val KEY_IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        internal val KEY_USUARIO = stringPreferencesKey("logged_usuario")
        internal val KEY_CARGO = stringPreferencesKey("logged_cargo")
        private val KEY_OFFLINE_QUEUE = stringPreferencesKey("offline_queue")
        private val KEY_LOCAL_MOVEMENTS = stringPreferencesKey("local_movements")
        private val KEY_LOCAL_LLUVIAS = stringPreferencesKey("local_lluvias")
    }

    /**
     * Flujo reactivo de la configuración. Devuelve la URL y el token acorde al establecimiento activo.
     */
    val configFlow: Flow<AppConfig> = context.getDataStore().data.map { prefs ->
        val activo = prefs[KEY_ESTABLECIMIENTO_ACTIVO] ?: "V2"

        // Valores usados cuando el establecimiento no tiene URL o token guardados
        val defUrl = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"
        val defToken = "YOUR_API_TOKEN"
        
        // Each key falls back independently, so an establishment with only a URL stored still
        // reports the default token.
        val v1Url = prefs[KEY_SCRIPT_URL_V1] ?: defUrl
        val v1Token = prefs[KEY_API_TOKEN_V1] ?: defToken
        val v2Url = prefs[KEY_SCRIPT_URL_V2] ?: defUrl
        val v2Token = prefs[KEY_API_TOKEN_V2] ?: defToken
        
        // Any stored value other than exactly "V1" selects the V2 pair, yet establecimientoActivo
        // still carries the raw stored string.
        val finalUrl = if (activo == "V1") v1Url else v2Url
        val finalToken = if (activo == "V1") v1Token else v2Token
        
        AppConfig(
            scriptUrl = finalUrl,
            token = finalToken,
            establecimientoActivo = activo,
            scriptUrlV1 = v1Url,
            tokenV1 = v1Token,
            scriptUrlV2 = v2Url,
            tokenV2 = v2Token
        )
    }

    /**
     * When the keys are missing, the session reads as logged out with an empty user and an empty
     * role.
     */
    val sessionFlow: Flow<UserSession> = context.getDataStore().data.map { prefs ->
        UserSession(
            isLoggedIn = prefs[KEY_IS_LOGGED_IN] ?: false,
            usuario = prefs[KEY_USUARIO] ?: "",
            cargo = prefs[KEY_CARGO] ?: ""
        )
    }

    suspend fun getConfig(): AppConfig {
        return configFlow.first()
    }

    suspend fun saveConfig(scriptUrl: String, token: String) {
        // The target slot depends on the active establishment read before the edit starts, and
        // both values are trimmed, so " abc " is saved as "abc".
        val currentConfig = getConfig()
        context.getDataStore().edit { prefs ->
            if (currentConfig.establecimientoActivo == "V1") {
                prefs[KEY_SCRIPT_URL_V1] = scriptUrl.trim()
                prefs[KEY_API_TOKEN_V1] = token.trim()
            } else {
                prefs[KEY_SCRIPT_URL_V2] = scriptUrl.trim()
                prefs[KEY_API_TOKEN_V2] = token.trim()
            }
        }
    }

    suspend fun saveEstablecimientoV1(url: String, token: String) {
        context.getDataStore().edit { prefs ->
            prefs[KEY_SCRIPT_URL_V1] = url.trim()
            prefs[KEY_API_TOKEN_V1] = token.trim()
        }
    }

    suspend fun saveEstablecimientoV2(url: String, token: String) {
        context.getDataStore().edit { prefs ->
            prefs[KEY_SCRIPT_URL_V2] = url.trim()
            prefs[KEY_API_TOKEN_V2] = token.trim()
        }
    }

    suspend fun cambiarEstablecimientoActivo(version: String) {
        context.getDataStore().edit { prefs ->
            prefs[KEY_ESTABLECIMIENTO_ACTIVO] = if (version == "V1") "V1" else "V2"
        }
    }

    /**
     * Only URLs and tokens are removed, so configFlow falls back to the defaults while the active
     * establishment and the session stay as they are.
     */
    suspend fun clearConfig() {
        context.getDataStore().edit { prefs ->
            prefs.remove(KEY_SCRIPT_URL_V1)
            prefs.remove(KEY_API_TOKEN_V1)
            prefs.remove(KEY_SCRIPT_URL_V2)
            prefs.remove(KEY_API_TOKEN_V2)
        }
    }

    suspend fun getSession(): UserSession {
        return sessionFlow.first()
    }

    suspend fun saveSession(usuario: String, cargo: String) {
        context.getDataStore().edit { prefs ->
            prefs[KEY_IS_LOGGED_IN] = true
            prefs[KEY_USUARIO] = usuario.trim()
            prefs[KEY_CARGO] = cargo.trim()
        }
    }

    suspend fun logout() {
        context.getDataStore().edit { prefs ->
            prefs[KEY_IS_LOGGED_IN] = false
            prefs.remove(KEY_USUARIO)
            prefs.remove(KEY_CARGO)
        }
    }

    // --- LOCAL SYNCHRONIZATION QUEUE --- //

    suspend fun getOfflineQueue(): List<OfflinePendingItem> {
        // A missing key, a null parse result and unparsable JSON all give an empty list, so a
        // damaged queue looks empty and the next save overwrites it.
        val jsonStr = context.getDataStore().data.first()[KEY_OFFLINE_QUEUE] ?: return emptyList()
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // OfflinePendingItem objects rather than plain maps.
        val type = object : TypeToken<List<OfflinePendingItem>>() {}.type
        return try {
            gson.fromJson<List<OfflinePendingItem>>(jsonStr, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun saveOfflineQueue(queue: List<OfflinePendingItem>) {
        // The whole queue is rewritten as one JSON string, and an empty list is stored as "[]"
        // rather than removing the key.
        context.getDataStore().edit { prefs ->
            prefs[KEY_OFFLINE_QUEUE] = gson.toJson(queue)
        }
    }

    // --- LOCAL HISTORY CACHE --- //

    suspend fun getLocalMovements(): List<MovimientoResumen> {
        // Follows the same fallback rules as the offline queue: missing or unreadable data gives
        // an empty history.
        val jsonStr = context.getDataStore().data.first()[KEY_LOCAL_MOVEMENTS] ?: return emptyList()
        val type = object : TypeToken<List<MovimientoResumen>>() {}.type
        return try {
            gson.fromJson<List<MovimientoResumen>>(jsonStr, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun saveLocalMovements(movimientos: List<MovimientoResumen>) {
        // Replaces the entire cached history, so passing a partial list drops the entries left
        // out.
        context.getDataStore().edit { prefs ->
            prefs[KEY_LOCAL_MOVEMENTS] = gson.toJson(movimientos)
        }
    }

    suspend fun getLocalLluvias(): List<LluviaItem> {
        // Rain records use the same JSON-list storage, returning an empty list when absent or
        // unparsable.
        val jsonStr = context.getDataStore().data.first()[KEY_LOCAL_LLUVIAS] ?: return emptyList()
        val type = object : TypeToken<List<LluviaItem>>() {}.type
        return try {
            gson.fromJson<List<LluviaItem>>(jsonStr, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun saveLocalLluvias(lluvias: List<LluviaItem>) {
        // Overwrites every stored rain record with the given list.
        context.getDataStore().edit { prefs ->
            prefs[KEY_LOCAL_LLUVIAS] = gson.toJson(lluvias)
        }
    }
}
