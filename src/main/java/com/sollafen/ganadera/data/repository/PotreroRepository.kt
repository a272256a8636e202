/*
 * Sends every server action as one JSON POST through NetworkClient.apiService and returns a Kotlin
 * Result, so callers get a failure value instead of a thrown exception. Each public method passes
 * executePost an action name, an optional payload and a Gson Type for the expected result. URL and
 * token come from PreferencesRepository unless a caller overrides them, as the connection tests
 * do. executePost checks the config, builds the body, turns HTTP, envelope and network errors into
 * Spanish user messages, and decodes success as Unit, a message string, or a Gson-parsed object.
 */
package com.sollafen.ganadera.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.data.api.DatosMoverResponse
import com.sollafen.ganadera.data.api.EditarLluviaRequest
import com.sollafen.ganadera.data.api.EventoRequestV2
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.LluviaRequestV2
import com.sollafen.ganadera.data.api.MoverLoteRequest
import com.sollafen.ganadera.data.api.MovimientoRequestV2
import com.sollafen.ganadera.data.api.NetworkClient
import com.sollafen.ganadera.data.api.PesajeRequestV2
import com.sollafen.ganadera.data.api.PlanExecutionItem
import com.sollafen.ganadera.data.api.PlanExecutionResult
import com.sollafen.ganadera.data.api.PlanItem
import com.sollafen.ganadera.data.api.RegistrarLluviaRequest
import com.sollafen.ganadera.data.api.ResumenResponse
import java.io.IOException
import java.lang.reflect.Type
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The same gson both serializes request payloads and parses results, so swapping it changes both
 * directions at once.
 */
class PotreroRepository(
    private val preferencesRepository: PreferencesRepository,
    private val gson: Gson = NetworkClient.gson
) {
    /**
     * T is not checked against resultType, because the casts below are unchecked; callers must
     * pass a Type that matches T, or a mismatch appears only when the value is used.
     */
    private suspend fun <T> executePost(
        overrideUrl: String? = null,
        overrideToken: String? = null,
        accion: String,
        datos: Any? = null,
        resultType: Type
    ): Result<T> = withContext(Dispatchers.IO) {
        // Config is read on every call, so a changed URL or token takes effect on the next request
        // without rebuilding the repository.
        val config = preferencesRepository.getConfig()
        // Only a null override falls back to the stored value; an empty override string is kept
        // and then fails the blank check below.
        val url = overrideUrl ?: config.scriptUrl
        val token = overrideToken ?: config.token
        
        // These checks run before any network work and return a failure rather than throwing.
        if (url.isBlank()) {
            return@withContext Result.failure(Exception("Falta configurar la URL del script."))
        }
        if (token.isBlank()) {
            return@withContext Result.failure(Exception("Falta configurar el token/PIN de acceso."))
        }

        try {
            // Action and credential are each sent under two keys, so the server can read either
            // name; for example, "ping" yields
            // {"token":t,"pin":t,"accion":"ping","action":"ping"}.
            val bodyMap = mutableMapOf<String, Any>(
                "token" to token,
                "pin" to token, // Supporting both token and pin
                "accion" to accion,
                "action" to accion
            )
            // With no payload, the datos and data keys are left out entirely rather than sent as
            // JSON null.
            if (datos != null) {
                bodyMap["datos"] = datos
                bodyMap["data"] = datos
            }
            // Payload objects nest as JSON objects, and a list such as the PlanExecutionItem items
            // becomes a JSON array.
            val jsonBody = gson.toJson(bodyMap)
            val requestBody = jsonBody.toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )

            // Network exceptions from this call are handled by the catch blocks at the end of the
            // method.
            val response = NetworkClient.apiService.postAction(url, requestBody)
            // Statuses 404, 401/403 and 500 get setup guidance; any other non-2xx status, such as
            // 502, gets the generic text with its code.
            if (!response.isSuccessful) {
                val errCode = response.code()
                val errMsg = when (errCode) {
                    404 -> "Error 404 (No Encontrado): La URL no existe o no fue implementada como Web App. Verificá en Apps Script: 'Implementar' ➔ 'Nueva implementación' ➔ Tipo: 'Aplicación web' ➔ Acceso: 'Cualquier usuario', y copiá la URL que termina en /exec."
                    401, 403 -> "Error $errCode (Permiso Denegado): En la implementación de Apps Script debés elegir 'Quién tiene acceso: Cualquier usuario' para permitir que la aplicación móvil se comunique."
                    500 -> "Error 500 (Error interno del script): Verificá que la planilla 'Potrero_ico_V2' tenga las 8 hojas requeridas y que el código no tenga errores de ejecución."
                    else -> "Error del servidor (código $errCode). Verificá tu URL y conexión a internet."
                }
                return@withContext Result.failure(Exception(errMsg))
            }

            // A missing body becomes an empty string, so a null body and an empty one give the
            // same failure.
            val responseStr = response.body()?.string() ?: ""
            if (responseStr.isBlank()) {
                return@withContext Result.failure(Exception("Respuesta vacía del servidor."))
            }

            // Any text that is not a JSON object makes Gson throw; this inner catch returns a
            // failure that quotes the raw response.
            val jsonResponse = try {
                gson.fromJson(responseStr, JsonObject::class.java)
            } catch (e: Exception) {
                return@withContext Result.failure(Exception("Respuesta inválida recibida: $responseStr"))
            }

            // Success needs an "ok" key set to true; a response without "ok" goes to the error
            // branch.
            val success = jsonResponse.has("ok") && jsonResponse.get("ok").asBoolean
            if (success) {
                // Retrieve the data/resultado
                val resultData = when {
                    // "resultado" wins over "data", and a JSON null in either counts as absent, so
                    // {"ok":true,"resultado":null,"data":[...]} uses data.
                    jsonResponse.has("resultado") && !jsonResponse.get("resultado").isJsonNull -> jsonResponse.get("resultado")
                    jsonResponse.has("data") && !jsonResponse.get("data").isJsonNull -> jsonResponse.get("data")
                    else -> null
                }
                
                // Handle if resultType is Unit
                if (resultType == Unit::class.java) {
                    // Checked before any parsing, so a Unit request succeeds whatever the payload
                    // holds.
                    @Suppress("UNCHECKED_CAST")
                    return@withContext Result.success(Unit as T)
                }
                
                // Handle message responses (String type)
                if (resultType == String::class.java || resultType == java.lang.String::class.java || resultType.typeName == "java.lang.String") {
                    // Fallback order: a primitive gives its text; an object gives "mensaje", then
                    // "message", then its own JSON; with no payload, the top-level "mensaje" is
                    // used, else "". For example, {"ok":true,"resultado":{"mensaje":"listo"}}
                    // gives "listo".
                    val msg = when {
                        resultData != null && !resultData.isJsonNull -> {
                            if (resultData.isJsonPrimitive) {
                                resultData.asString
                            } else if (resultData.isJsonObject) {
                                val obj = resultData.asJsonObject
                                if (obj.has("mensaje") && !obj.get("mensaje").isJsonNull) {
                                    obj.get("mensaje").asString
                                } else if (obj.has("message") && !obj.get("message").isJsonNull) {
                                    obj.get("message").asString
                                } else {
                                    // An object with neither message key still reaches the caller,
                                    // as compact JSON text.
                                    gson.toJson(obj)
                                }
                            } else {
                                // JSON arrays land here and come back as their JSON text.
                                resultData.toString()
                            }
                        }
                        // Only the top-level "mensaje" is read here; a top-level "message" is
                        // ignored on success.
                        jsonResponse.has("mensaje") && !jsonResponse.get("mensaje").isJsonNull -> jsonResponse.get("mensaje").asString
                        else -> ""
                    }
                    @Suppress("UNCHECKED_CAST")
                    return@withContext Result.success(msg as T)
                }

                // Parse data into target object
                val parsedData: T = gson.fromJson(resultData ?: jsonResponse, resultType)
                // With neither resultado nor data present, the whole envelope, "ok" included, is
                // parsed as T; parse errors reach the final catch and are returned as they are.
                return@withContext Result.success(parsedData)
            } else {
                // On failure, "error" is preferred, then "message"; a top-level "mensaje" is not
                // consulted here.
                val errorMsg = when {
                    jsonResponse.has("error") && !jsonResponse.get("error").isJsonNull -> jsonResponse.get("error").asString
                    jsonResponse.has("message") && !jsonResponse.get("message").isJsonNull -> jsonResponse.get("message").asString
                    else -> "Error al procesar la acción."
                }
                return@withContext Result.failure(Exception(errorMsg))
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException, ConnectException and SocketTimeoutException are all
            // IOException subclasses, so they must stay above the IOException catch to keep their
            // own messages.
            return@withContext Result.failure(Exception("Sin conexión. Volvé a intentar cuando tengas señal."))
        } catch (e: ConnectException) {
            return@withContext Result.failure(Exception("Sin conexión. Volvé a intentar cuando tengas señal."))
        } catch (e: SocketTimeoutException) {
            return@withContext Result.failure(Exception("Tiempo de espera agotado. El servidor tardó demasiado en responder."))
        } catch (e: IOException) {
            // Other IOExceptions are sorted by their message text, ignoring case, so "Failed to
            // connect to host" gives the no-signal message, while the rest keep their own message.
            if (e.message?.contains("failed to connect", ignoreCase = true) == true ||
                e.message?.contains("network", ignoreCase = true) == true) {
                return@withContext Result.failure(Exception("Sin conexión. Volvé a intentar cuando tengas señal."))
            }
            return@withContext Result.failure(Exception("Error de comunicación: ${e.localizedMessage ?: "Revisá tu conexión."}"))
        } catch (e: Exception) {
            // Anything else, such as a Gson parse error on the result, is returned unchanged,
            // carrying its own message.
            return@withContext Result.failure(e)
        }
    }

    /**
     * Uses the given URL and token, not the stored ones, so credentials can be tried before
     * saving; success yields the server's message text.
     */
    suspend fun testConnection(url: String, token: String): Result<String> {
        return executePost<String>(
            overrideUrl = url,
            overrideToken = token,
            accion = "ping",
            resultType = object : TypeToken<String>() {}.type
        )
    }

    // --- V1 Methods ---
    suspend fun testConnectionV1(url: String, token: String): Result<ResumenResponse> {
        // Sends "obtenerResumen" with the candidate credentials, so success also shows that the
        // reply parses as ResumenResponse.
        return executePost<ResumenResponse>(
            overrideUrl = url,
            overrideToken = token,
            accion = "obtenerResumen",
            resultType = object : TypeToken<ResumenResponse>() {}.type
        )
    }

    /**
     * The anonymous TypeToken subclass keeps the full List<PlanItem> type, so elements are parsed
     * as PlanItem rather than as generic maps.
     */
    suspend fun getPlan(): Result<List<PlanItem>> {
        return executePost<List<PlanItem>>(
            accion = "obtenerPlan",
            resultType = object : TypeToken<List<PlanItem>>() {}.type
        )
    }

    /**
     * The items go out as a JSON array under both datos and data.
     */
    suspend fun executePlan(items: List<PlanExecutionItem>): Result<PlanExecutionResult> {
        return executePost<PlanExecutionResult>(
            accion = "ejecutarPlan",
            datos = items,
            resultType = object : TypeToken<PlanExecutionResult>() {}.type
        )
    }

    /**
     * Sends no payload; the stored URL and token are used.
     */
    suspend fun getDatosMover(): Result<DatosMoverResponse> {
        return executePost<DatosMoverResponse>(
            accion = "obtenerDatosMover",
            resultType = object : TypeToken<DatosMoverResponse>() {}.type
        )
    }

    /**
     * Returns the server's message text, chosen as executePost describes for String results.
     */
    suspend fun moveLote(req: MoverLoteRequest): Result<String> {
        return executePost<String>(
            accion = "moverLote",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }

    /**
     * Sends the same action name as registrarLluviaV2; the two differ only in payload type.
     */
    suspend fun registrarLluvia(req: RegistrarLluviaRequest): Result<String> {
        return executePost<String>(
            accion = "registrarLluvia",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }

    /**
     * Result is the server's message text, like the other write actions.
     */
    suspend fun editarLluvia(req: EditarLluviaRequest): Result<String> {
        return executePost<String>(
            accion = "editarLluvia",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }

    /**
     * As in getPlan, the TypeToken keeps the LluviaItem element type.
     */
    suspend fun getLluvias(): Result<List<LluviaItem>> {
        return executePost<List<LluviaItem>>(
            accion = "obtenerLluvias",
            resultType = object : TypeToken<List<LluviaItem>>() {}.type
        )
    }

    /**
     * Same action as testConnectionV1, but with the stored URL and token.
     */
    suspend fun getResumen(): Result<ResumenResponse> {
        return executePost<ResumenResponse>(
            accion = "obtenerResumen",
            resultType = object : TypeToken<ResumenResponse>() {}.type
        )
    }

    // --- V2 Rural Methods ---
    suspend fun getDashboardDataV2(): Result<DashboardDataV2> {
        // The action sent is "getDashboardData", without the V2 suffix; the version shows only in
        // the result type.
        return executePost<DashboardDataV2>(
            accion = "getDashboardData",
            resultType = object : TypeToken<DashboardDataV2>() {}.type
        )
    }

    /**
     * The V2 write methods below all return the server's message text and send their request under
     * datos and data.
     */
    suspend fun registrarMovimientoV2(req: MovimientoRequestV2): Result<String> {
        return executePost<String>(
            accion = "registrarMovimiento",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }

    /**
     * Sends the "registrarPesaje" action with a PesajeRequestV2 payload.
     */
    suspend fun registrarPesajeV2(req: PesajeRequestV2): Result<String> {
        return executePost<String>(
            accion = "registrarPesaje",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }

    /**
     * Its action name is identical to registrarLluvia's; only the LluviaRequestV2 payload sets it
     * apart.
     */
    suspend fun registrarLluviaV2(req: LluviaRequestV2): Result<String> {
        return executePost<String>(
            accion = "registrarLluvia",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }

    /**
     * Sends the "registrarEvento" action with an EventoRequestV2 payload.
     */
    suspend fun registrarEventoV2(req: EventoRequestV2): Result<String> {
        return executePost<String>(
            accion = "registrarEvento",
            datos = req,
            resultType = object : TypeToken<String>() {}.type
        )
    }
}
