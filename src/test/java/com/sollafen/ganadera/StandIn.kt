package com.sollafen.ganadera

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The stand-in Apps Script web app of stubs/, started as its own process on a free port. */
class StandIn(val token: String = "4567", private val port: Int = 0) {
    private val process: Process
    val port_: Int
    val url: String get() = "http://127.0.0.1:$port_/macros/s/standin/exec"

    init {
        val script = System.getProperty("potrero.stub") ?: File("stubs/apps_script.py").absolutePath
        process = ProcessBuilder("python3", script, "--port", "$port", "--token", token)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stand-in did not start")
        port_ = line.substringAfterLast(':').trim().toInt()
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** Sends one action the way the app does and returns the whole answer. */
    fun send(accion: String, datos: Any? = null): JsonObject {
        val body = mutableMapOf<String, Any>("token" to token, "accion" to accion)
        if (datos != null) body["datos"] = datos
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        return conn.inputStream.use { Gson().fromJson(it.reader(), JsonObject::class.java) }
    }

    /** The stand-in's whole state (its read-only debug action). */
    fun state(): JsonObject = send("__estado").getAsJsonObject("resultado")

    fun lote(id: String): JsonObject =
        state().getAsJsonArray("lotes").map { it.asJsonObject }.first { it.get("id").asString == id }
}
