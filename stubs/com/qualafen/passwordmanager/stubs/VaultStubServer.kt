// Stands in for the real vault API server: a small in-memory replacement written only from the
// app's ApiService calls and data models, for tests and local runs. It is not the real server.
package com.qualafen.passwordmanager.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * State lives in memory. Paths are served under [baseUrl] (".../api/"); files of [updatesDir], if
 * given, under ".../updates/<file>" (a version.json and an APK for the update check).
 *
 * [sharesFile], if given, is a JSON array of shares in the API's own shape; owner_email and
 * recipient_email say who sees a share as outgoing and who as incoming. id, role ("viewer"),
 * state ("pending"), view_count (0), one_time, requires_biometric (false) and created_at may be
 * left out. Example:
 *   [{"entry_id":"e1","entry_name":"Mail","owner_email":"ann@example.test",
 *     "recipient_email":"bob@example.test","envelope_ciphertext":"AAAA","envelope_iv":"BBBB"}]
 *
 * [pbkdf2Iterations] is the count each user's salt is given with at registration; a modest
 * default keeps the client's key derivation fast. After a change of master password it is 600000,
 * the count the app derives the new key with.
 */
class VaultStubServer(
    port: Int = 0,
    sharesFile: File? = null,
    private val updatesDir: File? = null,
    private val pbkdf2Iterations: Int = 10000,
) {
    private class Fail(val status: Int, message: String) : Exception(message)
    private class User(val id: String, val email: String, var hash: String, var salt: String, var iterations: Int)
    /** A stored row (entry, folder or activity event) in the JSON shape the API returns. */
    private class Row(val userId: String, val j: JsonObject)

    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val users = LinkedHashMap<String, User>() // by lower-cased email
    private val tokens = HashMap<String, User>()
    private val entries = LinkedHashMap<String, Row>()
    private val history = HashMap<String, MutableList<JsonObject>>() // by entry id, oldest first
    private val folders = LinkedHashMap<String, Row>()
    private val activity = ArrayList<Row>() // oldest first
    private val shares: List<JsonObject> = sharesFile?.let { loadShares(it) } ?: emptyList()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port/api/"
    val updatesUrl: String get() = "http://localhost:$port/updates/"

    init {
        // The default executor runs one exchange at a time, so the state needs no locks.
        server.createContext("/api/") { ex -> handle(ex) }
        server.createContext("/updates/") { ex -> serveFile(ex) }
    }

    fun start(): VaultStubServer = apply { server.start() }
    fun stop() = server.stop(0)

    // ── HTTP plumbing ───────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            val path = ex.requestURI.path.removePrefix("/api/").trim('/').split('/')
            val query = ex.requestURI.rawQuery?.split('&')?.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            } ?: emptyMap()
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            route(ex, ex.requestMethod, path, query, body)
        } catch (e: Fail) {
            e.status to JsonObject().apply { addProperty("error", e.message) }
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("error", e.message ?: "Bad request") }
        }
        if (out == null) {
            ex.sendResponseHeaders(204, -1)
        } else {
            val bytes = gson.toJson(out).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun serveFile(ex: HttpExchange) {
        val root = updatesDir?.canonicalFile
        val file = root?.let { File(it, ex.requestURI.path.removePrefix("/updates/")).canonicalFile }
        if (file == null || !file.isFile || !file.path.startsWith(root.path + File.separator)) {
            ex.sendResponseHeaders(404, -1)
        } else {
            val type = if (file.name.endsWith(".json")) "application/json" else "application/octet-stream"
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
        }
        ex.close()
    }

    private fun route(ex: HttpExchange, m: String, p: List<String>, q: Map<String, String>, b: JsonObject): Pair<Int, JsonElement?> {
        fun at(method: String, vararg pat: String) =
            m == method && p.size == pat.size && pat.indices.all { pat[it] == "*" || pat[it] == p[it] }
        if (at("POST", "auth", "register")) return 200 to register(b)
        if (at("POST", "auth", "login")) return 200 to login(ex, b)
        val u = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: throw Fail(401, "Not signed in")
        val id = p.getOrNull(1) ?: ""
        return 200 to when {
            at("POST", "auth", "change-password") -> changePassword(ex, u, b)
            at("GET", "passwords") -> list(entries.values, u) { it.isNull("deleted_at") }
            at("GET", "passwords", "trash") -> list(entries.values, u) { !it.isNull("deleted_at") }
            at("DELETE", "passwords", "trash") -> { entries.values.removeIf { it.userId == u.id && !it.j.isNull("deleted_at") }; null }
            at("POST", "passwords") -> createEntry(ex, u, b)
            at("PUT", "passwords", "*") -> updateEntry(ex, u, entry(u, id), b)
            at("DELETE", "passwords", "*") -> { trash(ex, u, entry(u, id)); null }
            at("POST", "passwords", "*", "restore") -> {
                entry(u, id).add("deleted_at", null); log(ex, u, "restored", id); null
            }
            at("DELETE", "passwords", "*", "permanent") -> { entry(u, id); entries.remove(id); history.remove(id); null }
            at("PATCH", "passwords", "*", "favorite") -> entry(u, id).apply {
                addProperty("is_favorite", b.get("isFavorite")?.asBoolean ?: false); addProperty("updated_at", now())
            }
            at("GET", "passwords", "*", "history") -> { entry(u, id); JsonArray().apply { history[id]?.reversed()?.forEach(::add) } }
            at("GET", "folders") -> list(folders.values, u) { true }
            at("POST", "folders") -> createFolder(u, b)
            at("PATCH", "folders", "*") -> updateFolder(u, folder(u, id), b)
            at("DELETE", "folders", "*") -> { deleteFolder(ex, u, folder(u, id), q["mode"]); null }
            at("GET", "activity") -> JsonArray().apply {
                activity.asReversed().filter { it.userId == u.id }.take(q["limit"]?.toInt() ?: 100).forEach { add(it.j) }
            }
            at("POST", "activity") -> { log(ex, u, b.str("action") ?: throw Fail(400, "action is required"), b.str("entryId")); null }
            at("GET", "shares", "incoming") -> JsonArray().apply { shares.filter { it.mail("recipient_email") == u.email }.forEach(::add) }
            at("GET", "shares", "outgoing") -> JsonArray().apply { shares.filter { it.mail("owner_email") == u.email }.forEach(::add) }
            at("PATCH", "shares", "*") -> { share(u, id).addProperty("state", b.str("state") ?: throw Fail(400, "state is required")); null }
            at("DELETE", "shares", "*") -> { share(u, id).addProperty("state", "revoked"); null }
            else -> throw Fail(404, "No route for $m /${p.joinToString("/")}")
        }
    }

    // ── Auth ────────────────────────────────────────────────────────────────────

    private fun register(b: JsonObject): JsonObject {
        val email = b.str("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "email is required")
        val password = b.str("masterPassword")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "masterPassword is required")
        if (email in users) throw Fail(409, "Email already registered")
        val user = User(UUID.randomUUID().toString(), email, hashPassword(password), hex(16), pbkdf2Iterations)
        users[email] = user
        return authResponse(user, withEmail = true)
    }

    private fun login(ex: HttpExchange, b: JsonObject): JsonObject {
        val user = users[b.str("email")?.trim()?.lowercase()]
        if (user == null || !checkPassword(b.str("masterPassword") ?: "", user.hash)) throw Fail(401, "Invalid email or password")
        log(ex, user, "login", null)
        return authResponse(user, withEmail = true)
    }

    private fun changePassword(ex: HttpExchange, u: User, b: JsonObject): JsonObject {
        if (!checkPassword(b.str("currentPassword") ?: "", u.hash)) throw Fail(403, "Current password is incorrect")
        val newPassword = b.str("newPassword")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "newPassword is required")
        val newSalt = b.str("newSalt")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "newSalt is required")
        val list = b.getAsJsonArray("entries")?.map { it.asJsonObject } ?: throw Fail(400, "entries is required")
        val rows = list.map { entry(u, it.str("id") ?: "") } // every id is checked before anything changes
        rows.zip(list).forEach { (row, e) ->
            CIPHER_FIELDS.forEach { (req, col) -> row.add(col, e.get(req)) }
            row.addProperty("key_version", e.get("keyVersion")?.asInt ?: 1)
            row.add("wrapped_key", e.get("wrappedKey")); row.add("wrapped_key_iv", e.get("wrappedKeyIv"))
        }
        // The request carries no count: the app derives the new key with 600000 iterations.
        u.hash = hashPassword(newPassword); u.salt = newSalt; u.iterations = 600000
        tokens.values.removeIf { it === u } // earlier sign-ins end with the old password
        log(ex, u, "master_pw_changed", null)
        return authResponse(u, withEmail = false)
    }

    private fun authResponse(u: User, withEmail: Boolean) = JsonObject().apply {
        val token = hex(32).also { tokens[it] = u }
        addProperty("token", token); addProperty("salt", u.salt)
        if (withEmail) addProperty("email", u.email)
        addProperty("pbkdf2Iterations", u.iterations)
    }

    /** The master password is kept only as "saltHex:hashHex" of PBKDF2-HMAC-SHA256. */
    private fun hashPassword(password: String, saltHex: String = hex(16)): String {
        val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return saltHex + ":" + hash.joinToString("") { "%02x".format(it) }
    }

    private fun checkPassword(password: String, stored: String) = MessageDigest.isEqual(
        hashPassword(password, stored.substringBefore(':')).toByteArray(), stored.toByteArray())

    // ── Passwords ───────────────────────────────────────────────────────────────

    private fun createEntry(ex: HttpExchange, u: User, b: JsonObject): JsonObject {
        val id = UUID.randomUUID().toString()
        val j = JsonObject().apply { addProperty("id", id); addProperty("created_at", now()); add("deleted_at", null) }
        writeEntry(j, b, b.get("wrappedKey"), b.get("wrappedKeyIv"))
        entries[id] = Row(u.id, j)
        log(ex, u, "created", id)
        return j
    }

    /** The previous fields become a history row; absent wrapped key fields keep the stored ones. */
    private fun updateEntry(ex: HttpExchange, u: User, j: JsonObject, b: JsonObject): JsonObject {
        val old = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            CIPHER_FIELDS.forEach { (_, col) -> add(col, j.get(col)) }
            addProperty("created_at", now())
        }
        history.getOrPut(j.str("id")!!) { mutableListOf() }.add(old)
        writeEntry(j, b, b.get("wrappedKey") ?: j.get("wrapped_key"), b.get("wrappedKeyIv") ?: j.get("wrapped_key_iv"))
        log(ex, u, "updated", j.str("id"))
        return j
    }

    private fun writeEntry(j: JsonObject, b: JsonObject, wrappedKey: JsonElement?, wrappedKeyIv: JsonElement?) {
        j.addProperty("name", b.str("name") ?: throw Fail(400, "name is required"))
        j.addProperty("entry_type", b.str("entryType") ?: "login")
        (CIPHER_FIELDS + listOf("folderId" to "folder_id")).forEach { (req, col) -> j.add(col, b.get(req)) }
        j.add("tags", b.get("tags") ?: JsonArray())
        j.addProperty("is_favorite", b.get("isFavorite")?.asBoolean ?: false)
        j.addProperty("key_version", b.get("keyVersion")?.asInt ?: 1)
        j.add("wrapped_key", wrappedKey); j.add("wrapped_key_iv", wrappedKeyIv)
        j.addProperty("updated_at", now())
    }

    private fun trash(ex: HttpExchange, u: User, j: JsonObject) {
        j.addProperty("deleted_at", now())
        log(ex, u, "deleted", j.str("id"))
    }

    private fun entry(u: User, id: String) =
        entries[id]?.takeIf { it.userId == u.id }?.j ?: throw Fail(404, "Entry not found")

    // ── Folders ─────────────────────────────────────────────────────────────────

    private fun createFolder(u: User, b: JsonObject): JsonObject {
        val id = UUID.randomUUID().toString()
        val now = now()
        val j = JsonObject().apply {
            addProperty("id", id)
            addProperty("parent_id", b.str("parentId")?.also { folder(u, it) })
            addProperty("name", b.str("name")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "name is required"))
            addProperty("created_at", now); addProperty("updated_at", now)
        }
        folders[id] = Row(u.id, j)
        return j
    }

    /** A body with "name" renames; one with "parentId" moves, a null one to the top level. */
    private fun updateFolder(u: User, j: JsonObject, b: JsonObject): JsonObject {
        if (b.has("name")) {
            j.addProperty("name", b.str("name")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "name is required"))
        } else if (b.has("parentId")) {
            val parent = b.str("parentId")
            var cur = parent
            while (cur != null) { // no move under itself or its own subfolder
                if (cur == j.str("id")) throw Fail(400, "A folder cannot move into itself")
                cur = folder(u, cur).str("parent_id")
            }
            j.addProperty("parent_id", parent)
        }
        j.addProperty("updated_at", now())
        return j
    }

    /** cascade: the folder and its subfolders go, their entries to the trash; orphan: children move up. */
    private fun deleteFolder(ex: HttpExchange, u: User, j: JsonObject, mode: String?) {
        val id = j.str("id")!!
        val mine = folders.values.filter { it.userId == u.id }.map { it.j }
        val owned = entries.values.filter { it.userId == u.id }.map { it.j }
        when (mode) {
            "cascade" -> {
                val gone = mutableSetOf<String>()
                fun walk(f: String) { gone.add(f); mine.filter { it.str("parent_id") == f }.forEach { walk(it.str("id")!!) } }
                walk(id)
                gone.forEach { folders.remove(it) }
                owned.filter { it.str("folder_id") in gone }.forEach {
                    it.add("folder_id", null)
                    if (it.isNull("deleted_at")) trash(ex, u, it)
                }
            }
            "orphan" -> {
                folders.remove(id)
                mine.filter { it.str("parent_id") == id }.forEach { it.add("parent_id", j.get("parent_id")) }
                owned.filter { it.str("folder_id") == id }.forEach { it.add("folder_id", null) }
            }
            else -> throw Fail(400, "mode must be cascade or orphan")
        }
    }

    private fun folder(u: User, id: String) =
        folders[id]?.takeIf { it.userId == u.id }?.j ?: throw Fail(404, "Folder not found")

    // ── Activity and shares ─────────────────────────────────────────────────────

    private fun log(ex: HttpExchange, u: User, action: String, entryId: String?) {
        activity += Row(u.id, JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("actor_email", u.email)
            addProperty("action", action)
            addProperty("entry_id", entryId)
            addProperty("entry_name", entryId?.let { entries[it]?.takeIf { r -> r.userId == u.id }?.j?.str("name") })
            addProperty("ip", ex.remoteAddress.address.hostAddress)
            addProperty("user_agent", ex.requestHeaders.getFirst("User-Agent"))
            addProperty("created_at", now())
        })
    }

    private fun share(u: User, id: String) = shares.firstOrNull {
        it.str("id") == id && (it.mail("owner_email") == u.email || it.mail("recipient_email") == u.email)
    } ?: throw Fail(404, "Share not found")

    private fun loadShares(file: File): List<JsonObject> =
        JsonParser.parseString(file.readText()).asJsonArray.map { el ->
            el.asJsonObject.apply {
                val defaults = mapOf("id" to UUID.randomUUID().toString(), "role" to "viewer", "state" to "pending",
                    "view_count" to 0, "one_time" to false, "requires_biometric" to false, "created_at" to now())
                defaults.forEach { (k, v) -> if (isNull(k)) add(k, gson.toJsonTree(v)) }
            }
        }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private fun JsonObject.isNull(key: String) = get(key)?.isJsonNull ?: true
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.mail(key: String) = str(key)?.lowercase()
    private fun list(rows: Collection<Row>, u: User, keep: (JsonObject) -> Boolean) =
        JsonArray().apply { rows.filter { it.userId == u.id && keep(it.j) }.forEach { add(it.j) } }
    private fun now() = Instant.now().toString()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        /** Request (camelCase) to stored/response (snake_case) names of the encrypted fields. */
        val CIPHER_FIELDS = listOf(
            "usernameEncrypted" to "username_encrypted", "passwordEncrypted" to "password_encrypted",
            "urlEncrypted" to "url_encrypted", "notesEncrypted" to "notes_encrypted",
            "extraEncrypted" to "extra_encrypted", "iv" to "iv",
        )
    }
}

/** Runs the server alone: [--port 8787] [--shares shares.json] [--updates dir]; prints the base URL. */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val server = VaultStubServer(
        port = opts["--port"]?.toInt() ?: 8787,
        sharesFile = opts["--shares"]?.let(::File),
        updatesDir = opts["--updates"]?.let(::File),
    ).start()
    println("Vault stub server: ${server.baseUrl}")
}
