/*
 * Turns the text of a password export into an ImportResult of entries, folder paths, warnings and
 * per-type counts. Text starting with "{" or "[" takes the JSON path, and text whose first line
 * holds a comma, semicolon or tab takes the CSV path; anything else is rejected. JSON is read
 * field by field when it carries the native "format" marker; otherwise the tree is searched for
 * arrays of entry-like objects. Generic JSON and CSV both classify each key or header through
 * classifyKey into the private Field enum, gather values into per-entry buckets, infer an
 * EntryType and copy type-specific values into custom fields before building EntryFormData. The
 * file-level parseCsvRows tokenizer feeds the CSV path.
 */
package com.qualafen.passwordmanager.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.qualafen.passwordmanager.data.models.CustomField
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import java.net.URLDecoder

/**
 * Auto-detecting importer.
 *
 * Detects format from content and routes to the appropriate parser:
 *   - JSON  → either SecureVault-native export (strict, fast path) or a
 *             "generic" parser that walks any JSON shape looking for entries.
 *   - CSV   → a heuristic parser that maps recognizable column headers to
 *             password-entry fields.
 *
 * The goal is "drop in any reasonable password export and have it work."
 * We err on the side of ACCEPT — unknown columns become custom fields,
 * missing required fields use placeholders, and we surface a warnings list
 * so the user knows what to review.
 */
object ImportFormat {

    // ── Entry points ────────────────────────────────────────────────────────

    fun parse(text: String): ImportResult {
        val stripped = text.removePrefix("")
        val trimmed = stripped.trim()

        // JSON detection uses the trimmed text so leading whitespace cannot hide the opening
        // brace. The CSV parser receives the untrimmed text, so whitespace at the very start or
        // end stays inside the first or last cell.
        return when {
            trimmed.startsWith("{") || trimmed.startsWith("[") -> parseJson(trimmed)
            looksLikeCsv(trimmed) -> parseCsv(stripped)
            else -> throw IllegalArgumentException(
                "Unrecognized format. Expected JSON or CSV from a supported password manager."
            )
        }
    }

    // ── JSON ────────────────────────────────────────────────────────────────

    private val gson = Gson()

    /** Lowercases a key so it can be matched against the field patterns. */
    private fun normalize(s: String): String = s.lowercase().replace(Regex(""), "")

    /**
     * Classify a raw key into one of our internal fields, or null if it doesn't
     * look recognizable. Specific patterns (card, bank, identity, SSH, WiFi,
     * TOTP) are checked before generic ones; credentials come next, then the
     * structural fields (folder, tags, favorite, type, notes) and name last.
     */
    private fun classifyKey(raw: String): Field? {
        // All matching below runs on the normalized key, and an empty result is never classified.
        val n = normalize(raw)
        if (n.isEmpty()) return null

        // ── Card fields ─────────────────────────────────────────────────────
        if (n.matches(Regex("^(card(holder|owner)?(name)?|cardname|nameoncard)$")))
            return Field.CARD_HOLDER
        if (n.matches(Regex("^(cardnumber|ccnumber|cardno|cc|creditcardnumber)$")))
            return Field.CARD_NUMBER
        if (n.matches(Regex("^(cvv|cvc|cv2|securitycode|cardsecuritycode)$")))
            return Field.CARD_CVV
        // Both conditions must hold. "expiry" contains "expir" and also "exp", so it becomes
        // CARD_EXPIRY. "validuntil" alone contains neither "card" nor "exp", so it falls through
        // to the later checks.
        if (n.contains(Regex("(expir|validuntil|validto)")) &&
            (n.contains("card") || n.contains("exp")))
            return Field.CARD_EXPIRY
        if (n.matches(Regex("^(expirationmonth|expirationyear|expmonth|expyear|expirydate|expirationdate)$")))
            return Field.CARD_EXPIRY

        // ── Bank fields ─────────────────────────────────────────────────────
        if (n.contains(Regex("(routingnumber|swift|ifsc|sortcode|bankcode)")))
            return Field.BANK_ROUTING
        if (n.contains(Regex("(accountnumber|iban|bankaccount)")))
            return Field.BANK_ACCOUNT_NUMBER

        // ── Identity fields ─────────────────────────────────────────────────
        if (n.contains(Regex("(ssn|socialsecurity|aadhaar|(?<![a-z])pan(?![a-z])|nationalid|passport|drivinglicense|driverslicense|taxid)")))
            return Field.IDENTITY_FIELD

        // ── SSH / cert fields ───────────────────────────────────────────────
        if (n.contains(Regex("(privatekey|publickey|sshkey|fingerprint|keypassphrase)")))
            return Field.SSH_FIELD

        // ── WiFi ────────────────────────────────────────────────────────────
        if (n.matches(Regex("^(ssid|networkname|wifissid)$")))
            return Field.WIFI_SSID

        // ── TOTP ────────────────────────────────────────────────────────────
        if (n.contains(Regex("(totp|otpsecret|onetimepassword|onetimepasswd|oneauthsecret|authenticator|2fa|twofactor|mfasecret|otpurl|otpauth)")))
            return Field.TOTP

        // ── Credentials ─────────────────────────────────────────────────────
        if (n.matches(Regex("^(password|pwd|pass|loginpassword|secret|secretvalue|key|hiddenfield)$")))
            return Field.PASSWORD
        // Any key ending in "password" is treated as a password
        if (n.endsWith("password") || n == "masterpassword")
            return Field.PASSWORD

        // "account" also appears in the NAME pattern below, but this check runs first, so an
        // "account" key always classifies as USERNAME.
        if (n.matches(Regex("^(login|username|user|email|emailaddress|account|accountid|memberid|loginid|loginusername|userid|identity|principal)$")))
            return Field.USERNAME

        // ── URL / link ──────────────────────────────────────────────────────
        if (n.matches(Regex("^(url|urls|uri|loginuri|website|websiteurl|weburl|webaddress|hostname|domain|link|address|service)$")))
            return Field.URL

        // ── Folder / organization ───────────────────────────────────────────
        if (n.matches(Regex("^(folder|foldername|folderpath|group|grouping|category|vault|collection|chamber|chambername|parent|container|department|location)$")))
            return Field.FOLDER

        // ── Tags ────────────────────────────────────────────────────────────
        if (n.matches(Regex("^(tags?|labels?|keywords?|markers?)$")))
            return Field.TAGS

        // ── Starred / favorite ──────────────────────────────────────────────
        if (n.matches(Regex("^(favorite|favourite|fav|starred|pinned|important|preferred)$")))
            return Field.FAVORITE

        // ── Type (for inferring LOGIN vs SECURE_NOTE vs CARD vs IDENTITY) ───
        if (n.matches(Regex("^(type|entrytype|itemtype|secrettype|kind|recordtype|category)$")))
            return Field.TYPE

        // ── Notes — checked before NAME ─────────────────────────────────────
        if (n.matches(Regex("^(notes?|note|description|comments?|comment|memo|additionalinfo|extra|details?)$")))
            return Field.NOTES

        // ── Name ────────────────────────────────────────────────────────────
        // Patterns for the primary identifier of this record.
        if (n.matches(Regex("^(name|title|item|itemname|entryname|secretname|label|displayname|account|accountname|recordname|passwordname)$")))
            return Field.NAME

        // ── Password-prefixed variants ──────────────────────────────────────
        if (n.startsWith("password")) {
            val rest = n.substring("password".length)
            when {
                rest.matches(Regex("^(name|title)$")) -> return Field.NAME
                rest.matches(Regex("^(url|uri|website|webaddress|link)$")) -> return Field.URL
                rest.matches(Regex("^(username|user|login|email)$")) -> return Field.USERNAME
                rest.matches(Regex("^(notes?|description|comment|memo)$")) -> return Field.NOTES
            }
        }

        // A null result sends the value to a custom field in both the JSON and CSV paths.
        return null
    }

    // ── Nested-JSON helpers ─────────────────────────────────────────────────

    /**
     * Detect and extract a map from a single CSV cell that holds structured
     * data. Supports:
     *   - Single-line JSON object: {"k": "v", ...}
     *   - Multi-line key/value pairs
     * Returns null if the cell doesn't clearly hold structured data.
     */
    private fun tryParseStructuredCell(raw: String): Map<String, String>? {
        // Whitespace-only cells never count as structured data.
        val s = raw.trim()
        if (s.isEmpty()) return null

        // JSON object
        if (s.startsWith("{") && s.endsWith("}")) {
            try {
                // Only non-null primitive members are kept; nested objects and arrays inside the
                // cell are dropped. If parsing throws, or nothing survives, control falls through
                // to the key/value attempt.
                val obj = gson.fromJson(s, JsonElement::class.java)
                if (obj.isJsonObject) {
                    val out = linkedMapOf<String, String>()
                    for ((k, v) in obj.asJsonObject.entrySet()) {
                        if (!v.isJsonNull && v.isJsonPrimitive) out[k] = v.asString
                    }
                    if (out.isNotEmpty()) return out
                }
            } catch (_: Exception) { /* fall through */ }
        }

        // Multi-line "key: value" block
        if (s.contains('\n') && s.contains(':')) {
            val out = linkedMapOf<String, String>()
            var kvCount = 0
            // Lines are trimmed, blank lines are skipped, and lines the pattern does not match are
            // ignored.
            for (line in s.split(*charArrayOf()).map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotEmpty() }) {
                val m = Regex("").matchEntire(line) ?: continue
                val k = m.groupValues[1].trim()
                val v = m.groupValues[2].trim()
                if (k.isNotEmpty()) {
                    // A repeated key keeps its last value but still counts toward the threshold
                    // below.
                    out[k] = v
                    kvCount++
                }
            }
            // With fewer than two counted pairs the cell is treated as plain text.
            if (kvCount >= 2) return out
        }

        return null
    }

    // ── Type-string → EntryType ─────────────────────────────────────────────

    private fun classifyType(raw: Any?): EntryType? {
        // Accepts any value, using its string form lowercased and trimmed. Null or empty input
        // gives no type hint.
        val s = raw?.toString()?.lowercase()?.trim() ?: return null
        if (s.isEmpty()) return null

        // Numeric type codes
        if (s.matches(Regex(""))) {
            // Strings taken by this check never reach the keyword matching below. Only "1" to "4"
            // yield a type, and any other such string gives null.
            return when (s) {
                "1" -> EntryType.LOGIN
                "2" -> EntryType.SECURE_NOTE
                "3" -> EntryType.CREDIT_CARD
                "4" -> EntryType.IDENTITY
                else -> null
            }
        }

        // The first keyword that matches wins. The lookbehind keeps "bankaccount" or "bank
        // account" out of LOGIN, and they fall through to BANK_ACCOUNT. "useraccount" still
        // becomes LOGIN, and "server" becomes SSH_KEY.
        return when {
            s.contains(Regex("""(login|webaccount|webform|webpassword|(?<!bank.?)account)""")) -> EntryType.LOGIN
            s.contains(Regex("""(note|securenote|memo)""")) -> EntryType.SECURE_NOTE
            s.contains(Regex("""(card|creditcard|debit)""")) -> EntryType.CREDIT_CARD
            s.contains(Regex("""(identity|identification|profile|contact)""")) -> EntryType.IDENTITY
            s.contains(Regex("""(bank|banking)""")) -> EntryType.BANK_ACCOUNT
            s.contains(Regex("""(ssh|terminal|server)""")) -> EntryType.SSH_KEY
            s.contains(Regex("""(wifi|wireless|network)""")) -> EntryType.WIFI
            else -> null
        }
    }

    /**
     * Bucket presence is checked in fixed priority order: card, bank, SSH, WiFi, identity, login,
     * then note. A record with a username, a password and a card number therefore becomes
     * CREDIT_CARD. Folder, tag, favorite and type values never enter the buckets, so a record with
     * only a name becomes SECURE_NOTE, and an empty record becomes LOGIN.
     */
    private fun detectItemType(
        buckets: Map<Field, String?>,
        hint: EntryType?
    ): EntryType {
        // Explicit type hint from the source wins
        if (hint != null) return hint
        // Inferred from fields present
        return when {
            buckets.containsKey(Field.CARD_NUMBER) || buckets.containsKey(Field.CARD_CVV) ||
                buckets.containsKey(Field.CARD_HOLDER) -> EntryType.CREDIT_CARD
            buckets.containsKey(Field.BANK_ACCOUNT_NUMBER) ||
                buckets.containsKey(Field.BANK_ROUTING) -> EntryType.BANK_ACCOUNT
            buckets.containsKey(Field.SSH_FIELD) -> EntryType.SSH_KEY
            buckets.containsKey(Field.WIFI_SSID) -> EntryType.WIFI
            buckets.containsKey(Field.IDENTITY_FIELD) -> EntryType.IDENTITY
            buckets.containsKey(Field.URL) || buckets.containsKey(Field.USERNAME) ||
                buckets.containsKey(Field.PASSWORD) -> EntryType.LOGIN
            buckets.containsKey(Field.NOTES) || buckets.containsKey(Field.NAME) ->
                EntryType.SECURE_NOTE
            else -> EntryType.LOGIN
        }
    }

    // ── Value normalizers ───────────────────────────────────────────────────

    private fun toBool(s: String): Boolean {
        if (s.isBlank()) return false
        // The comparison ignores case. Values outside the list, such as "2" or "no", count as
        // false.
        return s.trim().matches(Regex("""^(1|true|yes|on|y|t|starred|favorite|favourite)$""", RegexOption.IGNORE_CASE))
    }

    /**
     * Anything that is not an otpauth URI is returned trimmed as a raw secret. For a URI, the
     * percent-decoded "secret" query value is returned, so "...?issuer=x&secret=AB%20CD" yields
     * "AB CD". URLDecoder also turns "+" into a space and throws on a malformed percent escape.
     */
    private fun extractTotp(s: String): String {
        if (s.isEmpty()) return ""
        val trimmed = s.trim()
        if (!trimmed.lowercase().startsWith("otpauth://")) return trimmed
        val m = Regex("""[?&]secret=([^&]+)""", RegexOption.IGNORE_CASE).find(trimmed)
        if (m != null) {
            return URLDecoder.decode(m.groupValues[1], "UTF-8")
        }
        // otpauth URI without a secret parameter
        return ""
    }

    private fun normalizeFolderPath(raw: String): String? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        // Strip obvious "no folder" markers
        if (t.matches(Regex("""^(none|no folder|root|\(none\)|unfiled|n/a|null)$""", RegexOption.IGNORE_CASE))) {
            return null
        }
        // Normalize path separators to "/"
        return t.replace('\\', '/')
            .replace(Regex(""), "/")
            .split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("/")
            .takeIf { it.isNotEmpty() }
    }

    private fun splitTags(raw: String): List<String> {
        if (raw.isEmpty()) return emptyList()
        // "Work; Personal|  " becomes ["work", "personal"]. Duplicates survive here and are
        // removed later with distinct().
        return raw.split(',', ';', '|')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
    }

    private fun parseJson(text: String): ImportResult {
        // Malformed JSON makes Gson throw, and the exception leaves parse unchanged.
        val root = gson.fromJson(text, JsonElement::class.java)

        // Native SecureVault export?
        if (root.isJsonObject) {
            val obj = root.asJsonObject
            // The native-format check runs before the encrypted check. Both apply only when the
            // root is an object, so a root array always goes to the generic walker.
            if (obj.get("format")?.asString == "securevault") {
                return parseSecureVault(obj)
            }
            if (obj.has("encrypted") && obj.get("encrypted").asBoolean) {
                throw IllegalArgumentException(
                    "Export is marked encrypted. Please re-export unencrypted/plaintext from the source app."
                )
            }
        }

        // Generic JSON — walk the tree looking for entry-like objects
        return parseGenericJson(root)
    }

    // ── SecureVault-native JSON ─────────────────────────────────────────────

    private fun parseSecureVault(obj: JsonObject): ImportResult {
        val warnings = mutableListOf<String>()
        // The linked set drops duplicates while keeping first-seen order. Declared folders come
        // first, then any new entry folder paths.
        val folderSet = linkedSetOf<String>()
        obj.getAsJsonArray("folders")?.forEach {
            val p = it.asJsonObject.get("path")?.asString.orEmpty()
            if (p.isNotEmpty()) folderSet += p
        }

        val typeBreakdown = mutableMapOf<EntryType, Int>()
        // Non-object elements are skipped, and a missing "entries" array yields an empty list.
        val entries = obj.getAsJsonArray("entries")?.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject

            // A JSON null folder path is treated the same as an absent one.
            val folderPath = o.get("folderPath")?.takeIf { !it.isJsonNull }?.asString
            if (!folderPath.isNullOrEmpty()) folderSet += folderPath

            val customFields = o.getAsJsonArray("customFields")?.mapNotNull { cf ->
                if (!cf.isJsonObject) return@mapNotNull null
                CustomField(
                    label = cf.asJsonObject.get("label")?.asString.orEmpty(),
                    value = cf.asJsonObject.get("value")?.asString.orEmpty(),
                    hidden = cf.asJsonObject.get("hidden")?.asBoolean ?: false
                )
            }.orEmpty()

            val tags = o.getAsJsonArray("tags")?.mapNotNull {
                if (it.isJsonNull) null else it.asString
            }.orEmpty()

            // JSON null values inside "extra" become empty strings.
            val extra = o.getAsJsonObject("extra")?.entrySet()
                ?.associate { (k, v) -> k to (if (v.isJsonNull) "" else v.asString) }
                .orEmpty()

            val type = EntryType.fromKey(o.get("entryType")?.asString)
            typeBreakdown[type] = (typeBreakdown[type] ?: 0) + 1

            // The folder is not resolved to an id here; its path travels alongside the form data
            // in ImportEntry.
            val formData = EntryFormData(
                name = o.get("name")?.asString.orEmpty().ifEmpty { "(untitled)" },
                entryType = type,
                username = o.get("username")?.asString.orEmpty(),
                password = o.get("password")?.asString.orEmpty(),
                url = o.get("url")?.asString.orEmpty(),
                notes = o.get("notes")?.asString.orEmpty(),
                extra = extra,
                totpSecret = o.get("totpSecret")?.asString.orEmpty(),
                customFields = customFields,
                tags = tags,
                isFavorite = o.get("isFavorite")?.asBoolean ?: false,
                folderId = null
            )
            ImportEntry(formData, folderPath)
        } ?: emptyList()

        return ImportResult(
            sourceFormat = "securevault",
            folderPaths = folderSet.toList(),
            entries = entries,
            warnings = warnings,
            typeBreakdown = typeBreakdown
        )
    }

    // ── Generic JSON ────────────────────────────────────────────────────────

    /**
     * Walk the JSON tree looking for arrays of objects that "look like" password
     * entries. A matching array is collected as a whole and not descended into.
     */
    private fun findItemArrays(node: JsonElement, out: MutableList<List<JsonObject>> = mutableListOf()): List<List<JsonObject>> {
        if (node.isJsonArray) {
            val arr = node.asJsonArray
            val objects = arr.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
            // An array is collected only when every element is an object, it is not empty, and at
            // least one element looks like an entry. A mixed array such as [{...}, "x"] is not
            // collected; instead its elements are searched further.
            if (objects.size == arr.size() && objects.isNotEmpty() && objects.any { looksLikeEntry(it) }) {
                out.add(objects)
                return out
            }
            // Otherwise recurse into the array elements
            arr.forEach { findItemArrays(it, out) }
        } else if (node.isJsonObject) {
            node.asJsonObject.entrySet().forEach { (_, v) -> findItemArrays(v, out) }
        }
        return out
    }

    /**
     * For example, {"name": "x", "data": {"pwd": "p"}} qualifies through the nested password. A
     * TOTP key counts only at the top level, and a name key counts only at the top level.
     */
    private fun looksLikeEntry(o: JsonObject): Boolean {
        // A JSON object looks like a login/card entry if it contains BOTH a
        // recognizable name-shaped key AND a recognizable credential-shaped key.
        // Credentials are also looked for one level down in any nested object.
        var sawName = false
        var sawCred = false
        for ((k, v) in o.entrySet()) {
            when (classifyKey(k)) {
                Field.NAME -> sawName = true
                Field.PASSWORD, Field.USERNAME, Field.TOTP -> sawCred = true
                else -> {}
            }
            // Descend into nested objects for login credentials
            if (v.isJsonObject) {
                v.asJsonObject.entrySet().forEach { (nk, _) ->
                    if (classifyKey(nk) in listOf(Field.PASSWORD, Field.USERNAME)) sawCred = true
                }
            }
        }
        return sawName && sawCred
    }

    private fun parseGenericJson(root: JsonElement): ImportResult {
        val warnings = mutableListOf<String>()
        val folderSet = linkedSetOf<String>()
        val typeBreakdown = mutableMapOf<EntryType, Int>()

        // Collect folders first (arrays under folder-like keys)
        collectFolders(folderSet, root)

        val itemArrays = findItemArrays(root)
        if (itemArrays.isEmpty()) {
            // Last-resort: does the root object itself look like an entry?
            if (root.isJsonObject && looksLikeEntry(root.asJsonObject)) {
                // Used only when no qualifying array exists anywhere and the root object itself
                // has both a name key and a credential key.
                val entry = extractEntryFromJson(root.asJsonObject, folderSet, typeBreakdown)
                return ImportResult(
                    sourceFormat = "json (generic)",
                    folderPaths = folderSet.toList(),
                    entries = listOf(entry),
                    warnings = warnings,
                    typeBreakdown = typeBreakdown
                )
            }
            throw IllegalArgumentException(
                "Could not find any password entries in the JSON. Top-level should be (or contain) an array of entries."
            )
        }

        // Each object is checked again, because an array qualifies when any one of its objects
        // looks like an entry. Objects that fail the check are dropped.
        val entries = itemArrays.flatMap { arr ->
            arr.mapNotNull { item ->
                if (looksLikeEntry(item)) extractEntryFromJson(item, folderSet, typeBreakdown)
                else null
            }
        }
        if (entries.isEmpty()) {
            warnings += "Found arrays but none looked like password entries."
        }
        return ImportResult(
            sourceFormat = "json (generic)",
            folderPaths = folderSet.toList(),
            entries = entries,
            warnings = warnings,
            typeBreakdown = typeBreakdown
        )
    }

    /**
     * Arrays are searched element by element, but for objects only the listed keys are read. Other
     * object members are not descended into, so only folder lists on objects reachable through
     * arrays alone, or on the root, are collected.
     */
    private fun collectFolders(folderSet: MutableSet<String>, node: JsonElement) {
        if (node.isJsonArray) {
            node.asJsonArray.forEach { collectFolders(folderSet, it) }
        } else if (node.isJsonObject) {
            val o = node.asJsonObject
            // Folder objects carry their name under "name" or "title".
            listOf("folder", "folders", "vault", "vaults", "shares", "collections", "groups").forEach { key ->
                val v = o.get(key)
                if (v?.isJsonArray == true) {
                    v.asJsonArray.forEach { fv ->
                        if (fv.isJsonObject) {
                            // "name" is preferred over "title". Blank names are ignored, and the
                            // stored name is trimmed.
                            val nm = fv.asJsonObject.get("name")?.takeIf { !it.isJsonNull }?.asString
                                ?: fv.asJsonObject.get("title")?.takeIf { !it.isJsonNull }?.asString
                            if (!nm.isNullOrBlank()) folderSet += nm.trim()
                        }
                    }
                }
            }
        }
    }

    /**
     * Extract a single entry from a JSON object by walking every key/value and
     * classifying it. Unknown non-null primitives become custom fields.
     */
    private fun extractEntryFromJson(
        obj: JsonObject,
        folderSet: MutableSet<String>,
        typeBreakdown: MutableMap<EntryType, Int>
    ): ImportEntry {
        // Most fields are first-write-wins through putIfAbsent, so the order of keys in the object
        // decides which value is kept.
        val buckets = mutableMapOf<Field, String?>()
        val customFields = mutableListOf<CustomField>()
        val tags = mutableListOf<String>()
        var typeHint: EntryType? = null
        var folderPath: String? = null
        var isFavorite = false

        // Nested objects are flattened, and their keys are classified as if they were top-level.
        // {"login": {"username": "u"}} therefore fills USERNAME through the nested key.
        fun visit(key: String, value: JsonElement) {
            if (value.isJsonNull) return
            if (value.isJsonArray) {
                val arr = value.asJsonArray
                when (classifyKey(key)) {
                    Field.URL -> {
                        // URL arrays may hold plain strings or objects with a "uri" key
                        val urls = arr.mapNotNull { v ->
                            when {
                                v.isJsonPrimitive -> v.asString
                                v.isJsonObject -> v.asJsonObject.get("uri")
                                    ?.takeIf { !it.isJsonNull }?.asString
                                else -> null
                            }
                        }.filter { it.isNotEmpty() }

                        // First URL goes to URL field, rest become custom "URL N" fields
                        if (urls.isNotEmpty()) {
                            buckets.putIfAbsent(Field.URL, urls.first())
                            // Numbering starts at 2 so labels match positions: ["a", "b", "c"]
                            // gives URL "a", "URL 2" = "b" and "URL 3" = "c".
                            urls.drop(1).forEachIndexed { i, u ->
                                customFields += CustomField("URL ${i + 2}", u, hidden = false)
                            }
                        }
                        return
                    }
                    Field.TAGS -> {
                        // Each tag element is split again, so ["a,b", "c"] yields a, b and c.
                        arr.forEach { v -> if (v.isJsonPrimitive) tags += splitTags(v.asString) }
                        return
                    }
                    else -> {}
                }
                // Default: treat each object element as a {name, value} custom field
                arr.forEach { v ->
                    if (!v.isJsonObject) return@forEach
                    val vo = v.asJsonObject
                    val label = (vo.get("name") ?: vo.get("label") ?: vo.get("title"))
                        ?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                    val fieldValue = (vo.get("value") ?: vo.get("string_value") ?: vo.get("text"))
                        ?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                    // An element with neither a label nor a value is skipped; a missing label
                    // becomes "Field".
                    if (label.isEmpty() && fieldValue.isEmpty()) return@forEach
                    // Numeric type 1 or designation "password" marks a hidden field
                    val bwType = vo.get("type")?.takeIf { !it.isJsonNull }?.asInt
                    val opDesignation = vo.get("designation")?.takeIf { !it.isJsonNull }?.asString
                    // A field is hidden when its type is 1, its designation is "password", or its
                    // label mentions password or secret in any case.
                    val isHidden = bwType == 1 || opDesignation == "password" ||
                        label.contains(Regex("password|secret", RegexOption.IGNORE_CASE))
                    customFields += CustomField(
                        label = label.ifEmpty { "Field" },
                        value = fieldValue,
                        hidden = isHidden
                    )
                }
                return
            }
            if (value.isJsonObject) {
                value.asJsonObject.entrySet().forEach { (k, v) -> visit(k, v) }
                return
            }
            if (!value.isJsonPrimitive) return

            // A password keeps its surrounding spaces; other values are trimmed.
            val stringVal = value.asString.let { if (classifyKey(key) == Field.PASSWORD) it else it.trim() }
            // Whitespace-only non-password values trim to empty and are dropped, like empty
            // strings.
            if (stringVal.isEmpty()) return

            val field = classifyKey(key)
            // Unknown keys are hidden by substring, so "apiKey" or "bankPin" become hidden custom
            // fields.
            if (field == null) {
                // Unknown → custom field carrier
                customFields += CustomField(
                    label = key,
                    value = stringVal,
                    hidden = key.contains(Regex("pass|secret|cvv|cvc|key|pin", RegexOption.IGNORE_CASE))
                )
                return
            }

            when (field) {
                // Favorite flags are ORed, so any truthy favorite key makes the entry a favorite.
                Field.FAVORITE -> isFavorite = isFavorite || toBool(stringVal)
                Field.TAGS -> tags += splitTags(stringVal)
                // The first folder key that normalizes to a path wins. A "no folder" marker leaves
                // the path null, so a later folder key can still set it.
                Field.FOLDER -> if (folderPath == null) folderPath = normalizeFolderPath(stringVal)
                // An unrecognized type string leaves the hint null, so a later type key is still
                // tried.
                Field.TYPE -> if (typeHint == null) typeHint = classifyType(stringVal)
                Field.TOTP -> buckets.putIfAbsent(Field.TOTP, extractTotp(stringVal))
                else -> buckets.putIfAbsent(field, stringVal)
            }
        }

        // The top-level walk happens in the object's key order. This order decides every
        // putIfAbsent above.
        for ((k, v) in obj.entrySet()) visit(k, v)

        // Credentials may be nested one level down, e.g. under "login"
        if (!buckets.containsKey(Field.PASSWORD)) {
            pickNested(obj, listOf("password", "pass", "", "secret"))?.let {
                buckets[Field.PASSWORD] = it
            }
        }
        if (!buckets.containsKey(Field.USERNAME)) {
            pickNested(obj, listOf("username", "login", "user", "email"))?.let {
                buckets[Field.USERNAME] = it
            }
        }
        if (!buckets.containsKey(Field.TOTP)) {
            // Scan notes for otpauth://
            val notes = buckets[Field.NOTES].orEmpty()
            val m = Regex("""otpauth://\S+""", RegexOption.IGNORE_CASE).find(notes)
            if (m != null) buckets[Field.TOTP] = extractTotp(m.value)
        }

        // The type is decided only after every bucket is filled, because detectItemType relies on
        // which fields are present.
        val entryType = detectItemType(buckets, typeHint)
        typeBreakdown[entryType] = (typeBreakdown[entryType] ?: 0) + 1

        // Copy type-specific fields into custom fields
        stash(buckets, customFields, "Card number", Field.CARD_NUMBER)
        stash(buckets, customFields, "Cardholder name", Field.CARD_HOLDER)
        stash(buckets, customFields, "", Field.CARD_CVV, isHidden = true)
        stash(buckets, customFields, "Expiry", Field.CARD_EXPIRY)
        stash(buckets, customFields, "Account number", Field.BANK_ACCOUNT_NUMBER)
        stash(buckets, customFields, "Routing / IFSC", Field.BANK_ROUTING)
        stash(buckets, customFields, "SSH", Field.SSH_FIELD)
        stash(buckets, customFields, "SSID", Field.WIFI_SSID)
        stash(buckets, customFields, "Identity", Field.IDENTITY_FIELD)

        folderPath?.let { folderSet += it }

        // A missing name becomes "(untitled)". Tags are deduplicated with their first-seen order
        // kept.
        val formData = EntryFormData(
            name = buckets[Field.NAME] ?: "(untitled)",
            entryType = entryType,
            username = buckets[Field.USERNAME].orEmpty(),
            password = buckets[Field.PASSWORD].orEmpty(),
            url = buckets[Field.URL].orEmpty(),
            notes = buckets[Field.NOTES].orEmpty(),
            extra = emptyMap(),
            totpSecret = buckets[Field.TOTP].orEmpty(),
            customFields = customFields,
            tags = tags.distinct(),
            isFavorite = isFavorite,
            folderId = null
        )
        return ImportEntry(formData, folderPath)
    }

    /**
     * Candidates are tried in list order on the object itself first, then on each nested object in
     * key order; the first primitive found wins. Numbers and booleans come back as their text.
     */
    private fun pickNested(obj: JsonObject, candidates: List<String>): String? {
        // Check direct keys first
        for (k in candidates) {
            val v = obj.get(k)
            if (v !is JsonPrimitive || v.isJsonNull) continue
            return v.asString
        }
        // Check any nested objects (e.g., login.password, login.username)
        for ((_, v) in obj.entrySet()) {
            if (!v.isJsonObject) continue
            val nested = v.asJsonObject
            for (k in candidates) {
                val vv = nested.get(k)
                if (vv !is JsonPrimitive || vv.isJsonNull) continue
                return vv.asString
            }
        }
        return null
    }

    private fun stash(
        buckets: MutableMap<Field, String?>,
        customFields: MutableList<CustomField>,
        label: String,
        f: Field,
        isHidden: Boolean = false
    ) {
        // Does nothing when the bucket is absent or null.
        val v = buckets[f] ?: return
        customFields += CustomField(label, v, isHidden)
    }

    // ── CSV ─────────────────────────────────────────────────────────────────

    private fun looksLikeCsv(s: String): Boolean {
        // The text must contain a newline after at least one character, so a one-line export is
        // never taken as CSV. Any delimiter character in that first line counts, even one inside
        // quotes.
        val firstLine = s.indexOf('\n').takeIf { it > 0 }?.let { s.substring(0, it) } ?: return false
        return firstLine.contains(',') || firstLine.contains(';') || firstLine.contains('\t')
    }

    private fun parseCsv(text: String): ImportResult {
        // The check below needs at least two non-empty rows: a header and one data row.
        val rows = parseCsvRows(text)
        if (rows.size < 2) throw IllegalArgumentException("CSV has no data rows.")

        // The header is the first row with at least two cells, one of which contains a letter
        var headerIdx = 0
        while (headerIdx < rows.size) {
            val r = rows[headerIdx]
            if (r.size >= 2 && r.any { it.any { c -> c.isLetter() } }) break
            headerIdx++
        }
        // Fails both when no header is found and when the header is the last row, since then no
        // data row follows.
        if (headerIdx >= rows.size - 1) throw IllegalArgumentException("CSV has no header row.")

        val header = rows[headerIdx]
        val dataRows = rows.drop(headerIdx + 1)

        // Map each column to a Field (or null = unknown)
        val mapping = header.map { classifyKey(it) }

        val recognized = mapping.count { it != null }
        // These counts are per header column, not per row.
        val customColumns = mapping.size - recognized

        // Only the presence of a name column is required. When several exist, the first non-empty
        // one in column order supplies the name through putIfAbsent.
        val nameIdxList = mapping.mapIndexedNotNull { i, f -> if (f == Field.NAME) i else null }
        if (nameIdxList.isEmpty()) {
            // At most twelve headers are shown in the error so long headers stay readable.
            val colPreview = header.take(12).joinToString(", ")
            throw IllegalArgumentException(
                "CSV header didn't contain a recognizable name column. " +
                    "Got: [$colPreview…]. " +
                    "Try renaming a column to \"name\", \"title\", or \"Secret Name\"."
            )
        }

        val warnings = mutableListOf<String>()
        val folderSet = linkedSetOf<String>()
        val typeBreakdown = mutableMapOf<EntryType, Int>()

        // Rows whose cells are all blank or whitespace are dropped here. parseCsvRows only drops
        // rows whose cells are all empty.
        val nonBlankRows = dataRows.filter { row -> row.any { it.isNotBlank() } }

        val entries = nonBlankRows.map { r ->
            val buckets = mutableMapOf<Field, String?>()
            val customFields = mutableListOf<CustomField>()
            val tags = mutableListOf<String>()
            var typeHint: EntryType? = null
            var folderPath: String? = null
            var isFavorite = false

            // Shared by plain cells and by keys expanded from structured cells. Unlike the JSON
            // path, notes accumulate: two note columns "a" and "b" give "a\n\nb".
            fun applyKv(k: String, raw: String) {
                if (raw.isEmpty()) return
                val f = classifyKey(k)
                if (f == null) {
                    customFields += CustomField(
                        label = k.ifEmpty { "Field" },
                        value = raw,
                        hidden = k.contains(Regex("pass|secret|cvv|cvc|key|pin", RegexOption.IGNORE_CASE))
                    )
                    return
                }
                when (f) {
                    Field.FAVORITE -> isFavorite = isFavorite || toBool(raw)
                    Field.TAGS -> tags += splitTags(raw)
                    Field.FOLDER -> if (folderPath == null) folderPath = normalizeFolderPath(raw)
                    Field.TYPE -> if (typeHint == null) typeHint = classifyType(raw)
                    Field.TOTP -> buckets.putIfAbsent(Field.TOTP, extractTotp(raw))
                    Field.NOTES -> buckets[Field.NOTES] =
                        if (buckets[Field.NOTES].isNullOrEmpty()) raw
                        else "${buckets[Field.NOTES]}\n\n$raw"
                    else -> buckets.putIfAbsent(f, raw)
                }
            }

            mapping.forEachIndexed { i, f ->
                val raw = r.getOrNull(i)?.let { if (f == Field.PASSWORD) it else it.trim() } ?: return@forEachIndexed
                if (raw.isEmpty()) return@forEachIndexed
                val col = header.getOrNull(i) ?: "Column ${i + 1}"
                // If this cell looks like nested structured data (single-line JSON,
                // multi-line key:value), expand it into multiple fields
                // instead of shoving the raw blob into one cell.
                val nested = tryParseStructuredCell(raw)
                if (nested != null) {
                    nested.forEach { (k, v) -> applyKv(k, v) }
                    return@forEachIndexed
                }
                applyKv(col, raw)
            }

            // Last-resort TOTP scan from notes
            if (!buckets.containsKey(Field.TOTP)) {
                val notes = buckets[Field.NOTES].orEmpty()
                val m = Regex("""otpauth://\S+""", RegexOption.IGNORE_CASE).find(notes)
                if (m != null) buckets[Field.TOTP] = extractTotp(m.value)
            }

            // Type detection and the custom-field copies follow the same rules as the generic JSON
            // path.
            val entryType = detectItemType(buckets, typeHint)
            typeBreakdown[entryType] = (typeBreakdown[entryType] ?: 0) + 1

            // Copy type-specific fields into custom fields
            stash(buckets, customFields, "Card number", Field.CARD_NUMBER)
            stash(buckets, customFields, "Cardholder name", Field.CARD_HOLDER)
            stash(buckets, customFields, "", Field.CARD_CVV, isHidden = true)
            stash(buckets, customFields, "Expiry", Field.CARD_EXPIRY)
            stash(buckets, customFields, "Account number", Field.BANK_ACCOUNT_NUMBER)
            stash(buckets, customFields, "Routing / IFSC", Field.BANK_ROUTING)
            stash(buckets, customFields, "SSH", Field.SSH_FIELD)
            stash(buckets, customFields, "SSID", Field.WIFI_SSID)
            stash(buckets, customFields, "Identity", Field.IDENTITY_FIELD)

            folderPath?.let { folderSet += it }

            val formData = EntryFormData(
                name = buckets[Field.NAME] ?: "(untitled)",
                entryType = entryType,
                username = buckets[Field.USERNAME].orEmpty(),
                password = buckets[Field.PASSWORD].orEmpty(),
                url = buckets[Field.URL].orEmpty(),
                notes = buckets[Field.NOTES].orEmpty(),
                extra = emptyMap(),
                totpSecret = buckets[Field.TOTP].orEmpty(),
                customFields = customFields,
                tags = tags.distinct(),
                isFavorite = isFavorite,
                folderId = null
            )
            ImportEntry(formData, folderPath)
        }

        // Warnings are advisory; the import still returns whatever entries were built.
        if (entries.isEmpty()) warnings += "No usable rows in CSV."
        if (customColumns > 0) {
            // One column gives "1 unrecognized column preserved as custom fields." while three
            // give "3 unrecognized columns ...".
            warnings += "$customColumns unrecognized column${if (customColumns != 1) "s" else ""} preserved as custom fields."
        }

        // detectedColumns and customFieldColumns are set only on this CSV result.
        return ImportResult(
            sourceFormat = "csv",
            folderPaths = folderSet.toList(),
            entries = entries,
            warnings = warnings,
            typeBreakdown = typeBreakdown,
            detectedColumns = recognized,
            customFieldColumns = customColumns
        )
    }

    // ── Types ───────────────────────────────────────────────────────────────

    private enum class Field {
        NAME, USERNAME, PASSWORD, URL, NOTES, TOTP,
        FOLDER, TAGS, FAVORITE, TYPE,
        // Credit card fields
        CARD_NUMBER, CARD_HOLDER, CARD_CVV, CARD_EXPIRY,
        // Bank account fields
        BANK_ACCOUNT_NUMBER, BANK_ROUTING,
        // Identity / SSH / WiFi fields
        IDENTITY_FIELD, SSH_FIELD, WIFI_SSID
    }

}

/**
 * Parse CSV text into a list of rows, each row a list of string cells.
 * Handles RFC 4180: quoted fields with embedded commas/newlines, doubled quotes
 * inside quotes (""), CRLF / LF line endings.
 *
 * The delimiter (`,`, `;`, or `\t`) is auto-detected from the first line.
 */
private fun parseCsvRows(input: String): List<List<String>> {
    // Auto-detect delimiter from the first line
    val probeEnd = minOf(input.length, 4096)
    // Only the first line, capped at 4096 characters, is probed. Each quote toggles the in-quote
    // state so quoted delimiters are not counted.
    var commas = 0; var tabs = 0; var semis = 0
    var inQ = false
    for (i in 0 until probeEnd) {
        val ch = input[i]
        if (ch == '\n') break
        if (ch == '"') inQ = !inQ
        else if (!inQ) when (ch) {
            ','  -> commas++
            '\t' -> tabs++
            ';'  -> semis++
        }
    }
    // Commas win ties, then tabs beat semicolons; a line with no delimiters uses a comma. "a;b;c"
    // gives 0 commas, 0 tabs and 2 semicolons, so it uses ";".
    val delim = when {
        commas >= tabs && commas >= semis -> ','
        tabs >= semis -> '\t'
        else -> ';'
    }

    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cur = StringBuilder()
    var inQuotes = false
    var i = 0
    // A character-level state machine. Inside quotes, delimiters and line breaks are kept as cell
    // text, and a doubled quote becomes one literal quote.
    while (i < input.length) {
        val c = input[i]
        if (inQuotes) {
            when {
                c == '"' && i + 1 < input.length && input[i + 1] == '"' -> {
                    cur.append('"'); i++
                }
                // A lone quote ends the quoted section, but the cell continues until the next
                // delimiter or line break.
                c == '"' -> inQuotes = false
                else -> cur.append(c)
            }
        } else {
            when (c) {
                '"' -> inQuotes = true
                delim -> {
                    row.add(cur.toString()); cur.clear()
                }
                '\n', '\r' -> {
                    // CRLF is consumed as a single break, and a lone CR also ends the row.
                    if (c == '\r' && i + 1 < input.length && input[i + 1] == '\n') i++
                    row.add(cur.toString()); cur.clear()
                    // Rows whose cells are all empty, such as blank lines or ",,,", are dropped,
                    // while rows with whitespace cells are kept.
                    if (row.any { it.isNotEmpty() }) rows.add(row)
                    row = mutableListOf()
                }
                else -> cur.append(c)
            }
        }
        i++
    }
    // Last cell
    if (cur.isNotEmpty() || row.isNotEmpty()) {
        row.add(cur.toString())
        rows.add(row)
    }
    return rows
}
