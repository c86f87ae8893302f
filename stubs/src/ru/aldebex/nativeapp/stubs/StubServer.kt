// Stands in for the app's backend servers (the *.example hosts) in the tests and stubs/start.
package ru.aldebex.nativeapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val RELAY = "https://media-relay.example"
    private const val APP = "https://app-server.example"
    private const val WAV = "audio/wav"

    private class Reply(val status: Int, val type: String, val body: ByteArray)
    private class Entry(val id: String, val title: String, val provider: String, val externalId: String, val media: JSONObject?, val tags: List<String>, val thumb: String) {
        val file = "/files/$provider-$externalId"
    }
    private class Track(val json: JSONObject, val type: String, val bytes: ByteArray)
    private class User(val password: String, val profile: JSONObject, val lists: Map<String, List<String>>, val tracks: MutableList<Track>) {
        val progress = LinkedHashMap<String, Pair<Double, Double?>>()
    }
    private class Release(val json: JSONObject, val episodes: List<JSONObject>)

    // Tokens sit in the system properties so that expire() reaches them from any class loader.
    @Suppress("UNCHECKED_CAST")
    private fun tokens(key: String) = System.getProperties().computeIfAbsent(key) { ConcurrentHashMap<String, String>() } as MutableMap<String, String>
    private val access = tokens("stub.access")
    private val refresh = tokens("stub.refresh")
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val users = mutableMapOf<String, User>()
    private val catalog = mutableListOf<Entry>()
    private val anime = mutableListOf<Release>()
    private val silence = wav(1)
    private val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nsilence.wav\n#EXT-X-ENDLIST\n".toByteArray()
    private var version = ""
    private var tracks = 0

    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty("stub.started") != null) return
            seed(JSONObject(File(System.getProperty("stub.seed", "stubs/seed.json")).readText()))
            val pass = System.getProperty("stub.keystorePassword").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.keystore")).inputStream().use { load(it, pass) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
                executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
                createContext("/", ::exchange)
                start()
            }
            System.setProperty("stub.started", "true")
        }
    }

    /** Forgets every access token issued so far, and with [all] every refresh token too. */
    fun expire(all: Boolean) {
        access.clear()
        if (all) refresh.clear()
    }

    private fun seed(s: JSONObject) {
        version = s.getString("version")
        serve("/files/silence.wav", WAV, silence)
        serve("/files/aldebex-$version.apk", "application/vnd.android.package-archive", byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18))
        s.getJSONArray("catalog").objects().forEachIndexed { i, o ->
            val media = o.optJSONObject("media")
            val provider = (media ?: o).getString("provider")
            val ext = (media ?: o).getString("externalId")
            val tags = o.optJSONArray("tags")?.strings().orEmpty()
            val e = Entry(o.optString("id").ifEmpty { "ext:$provider:$ext" }, o.getString("title"), provider, ext,
                media, tags, RELAY + serve("/thumbs/c$i.png", "image/png", png(i)))
            serve("${e.file}.wav", WAV, silence)
            if (provider == "youtube") serve("${e.file}-audio.wav", WAV, silence)
            catalog += e
        }
        s.getJSONArray("anime").objects().forEach { o ->
            val id = o.getInt("id")
            val noStream = (o.remove("noStream") as JSONArray?)?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
            val episodes = (1..o.getInt("episodes")).map { n ->
                val hls = if (n in noStream) null else APP + serve("/files/anime-$id-$n.m3u8", "application/vnd.apple.mpegurl", playlist)
                JSONObject().put("ordinal", n).put("name", "Серия $n").put("hls", hls ?: JSONObject.NULL)
            }
            anime += Release(o.put("cover", RELAY + serve("/thumbs/a$id.png", "image/png", png(id * 7))).put("episodes", episodes.size), episodes)
        }
        s.getJSONArray("users").objects().forEach { o ->
            val lists = o.getJSONObject("lists").let { l -> l.keys().asSequence().associateWith { l.getJSONArray(it).strings() } }
            val own = o.getJSONArray("tracks").objects().map { Track(it.put("id", "t${++tracks}"), WAV, wav(it.getInt("durationSeconds"))) }
            val profile = JSONObject().put("nickname", o["nickname"]).put("avatarUrl", o["avatarUrl"]).put("nickColor", o["nickColor"])
            users[o.getString("nickname")] = User(o.getString("password"), profile, lists, own.toMutableList())
        }
    }

    private fun exchange(ex: HttpExchange) {
        val r = try { synchronized(this) { route(ex) } } catch (e: Exception) { text(500, e.toString()) }
        ex.responseHeaders.set("content-type", r.type)
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
        println("server: ${ex.requestMethod} ${ex.requestURI.path} ${r.status}")
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val key = "${ex.requestMethod} $path"
        val arg = path.split("/").getOrElse(3) { "" }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore("=")) to dec(it.substringAfter("=", "")) }
        val raw = ex.requestBody.readBytes()
        val body by lazy { JSONObject(raw.decodeToString()) }
        if (ex.requestMethod == "GET") files[path]?.let { return Reply(200, it.first, it.second) }
        when {
            key == "POST /api/auth/login" -> return users[body.optString("login")]?.takeIf { it.password == body.optString("password") }
                ?.let { json(issue(it.profile.getString("nickname"))) } ?: text(401, "Неверный никнейм или пароль")
            key == "POST /api/auth/refresh" -> return refresh.remove(body.optString("refreshToken"))?.let { json(issue(it)) }
                ?: text(401, "Сессия истекла")
            key.startsWith("GET /api/yt/") -> return catalog.find { it.provider == "youtube" && it.externalId == arg }
                ?.let { json(JSONObject().put("video", "${it.file}.wav").put("audio", "${it.file}-audio.wav")) } ?: missing()
            key == "GET /api/anime/catalog" -> {
                val found = anime.filter { it.json.getString("title").contains(query["q"].orEmpty(), true) }
                val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                return json(JSONObject().put("items", JSONArray(found.drop((page - 1) * 4).take(4).map { it.json }))
                    .put("pages", maxOf(1, (found.size + 3) / 4)))
            }
            key.matches(Regex("GET /api/anime/\\d+/episodes")) -> return anime.find { "${it.json["id"]}" == arg }?.let { items(it.episodes) } ?: missing()
            key == "GET /api/app/version" -> return json(JSONObject().put("version", version).put("apkUrl", "$RELAY/files/aldebex-$version.apk"))
            key.matches(Regex("GET /api/music/[^/]+/stream")) -> {
                val user = user(query["token"]) ?: return denied()
                return user.tracks.find { it.json["id"] == arg }?.let { Reply(200, it.type, it.bytes) } ?: missing()
            }
        }
        val user = user(ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")) ?: return denied()
        return when (key) {
            "GET /api/auth/me", "PATCH /api/auth/me" -> {
                if (key.startsWith("PATCH")) for (k in listOf("nickColor", "avatarUrl")) if (body.has(k)) user.profile.put(k, body[k])
                json(JSONObject().put("user", user.profile))
            }
            "POST /api/auth/avatar" -> {
                val m = Regex("data:([^;,]+);base64,(.+)").matchEntire(body.getString("dataUrl")) ?: return text(400, "Нужен data:URL")
                val url = APP + serve("/files/avatar-${UUID.randomUUID()}", m.groupValues[1], Base64.getMimeDecoder().decode(m.groupValues[2]))
                user.profile.put("avatarUrl", url)
                json(JSONObject().put("avatarUrl", url))
            }
            "GET /api/music" -> items(user.tracks.map { it.json })
            "POST /api/music" -> {
                val header = { name: String -> dec(ex.requestHeaders.getFirst(name).orEmpty()) }
                val t = JSONObject().put("id", "t${++tracks}").put("title", header("x-track-title").ifBlank { "Без названия" })
                    .put("artist", header("x-track-artist").ifBlank { null } ?: JSONObject.NULL).put("durationSeconds", JSONObject.NULL)
                user.tracks += Track(t, ex.requestHeaders.getFirst("content-type") ?: "application/octet-stream", raw)
                json(t)
            }
            "GET /api/feed/random" -> items(catalog.shuffled().take(8).map(::item))
            "GET /api/discover" -> {
                val provider = query["provider"] ?: "all"
                items(catalog.filter { it.media == null && matches(it, query["q"]) && (provider == "all" || provider == it.provider) }
                    .map { item(it).put("externalId", it.externalId) })
            }
            "GET /api/search" -> items(catalog.filter { it.media != null && matches(it, query["q"]) }.map(::item))
            "GET /api/library" -> items(user.lists[query["list"]].orEmpty().mapNotNull { id -> catalog.find { it.id == id } }
                .take(query["limit"]?.toIntOrNull() ?: 100).map(::item))
            "POST /api/progress" -> {
                val id = body.getString("mediaId")
                user.progress.remove(id)
                user.progress[id] = body.getDouble("position") to body.optDouble("duration").takeIf { it > 0 }
                json(JSONObject().put("saved", id))
            }
            "GET /api/progress" -> items(user.progress.entries.reversed().map { (id, at) ->
                val e = catalog.find { it.id == id }
                JSONObject().put("id", id).put("title", e?.title ?: id).put("provider", e?.provider ?: "video")
                    .put("thumbnailUrl", e?.thumb).put("position", at.first).put("duration", at.second)
            })
            "GET /api/archive/stream", "GET /api/peertube/stream" -> catalog.find { it.provider == path.split("/")[2] && it.externalId == query["id"] }
                ?.let { json(JSONObject().put("url", "$APP${it.file}.wav")) } ?: missing()
            else -> catalog.find { key == "GET /api/media/${it.id}" }?.media?.let { json(JSONObject().put("media", it)) } ?: missing()
        }
    }

    private fun issue(name: String): JSONObject {
        val (a, r) = List(2) { UUID.randomUUID().toString() }
        access[a] = name
        refresh[r] = name
        return JSONObject().put("accessToken", a).put("refreshToken", r)
    }

    private fun matches(e: Entry, q: String?) = (listOf(e.title) + e.tags).any { it.contains(q.orEmpty(), true) }

    private fun item(e: Entry) = JSONObject().put("id", e.id).put("title", e.title).put("provider", e.provider).put("thumbnailUrl", e.thumb)

    private fun user(token: String?) = token?.let(access::get)?.let(users::get)

    private fun items(list: List<JSONObject>) = json(JSONObject().put("items", JSONArray(list)))

    private fun json(o: JSONObject) = Reply(200, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun text(status: Int, message: String) = Reply(status, "text/plain; charset=utf-8", message.toByteArray())

    private fun denied() = text(401, "Нет входа")

    private fun missing() = text(404, "Нет такого")

    private fun serve(path: String, type: String, bytes: ByteArray) = path.also { files[it] = type to bytes }

    private fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    private fun png(seed: Int): ByteArray {
        val image = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.getHSBColor(seed * 0.13f % 1, 0.5f, 0.8f); fillRect(0, 0, 16, 9); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** 8 kHz 8-bit mono silence, [seconds] long. */
    private fun wav(seconds: Int): ByteArray {
        val n = 8000 * seconds
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n).put(ByteArray(n) { -128 }).array()
    }
}
