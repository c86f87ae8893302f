/*
 * Collects the app's network entry points in one singleton: two shared OkHttp clients, the data
 * classes that responses map to, and suspend functions for login, music, search, watch progress,
 * profile, anime catalog and version checks. Most suspend functions move their work onto
 * Dispatchers.IO and hand it to a matching request function or request object. They return a
 * Result, so callers handle failure without catching exceptions. Account calls take the current
 * access token from the caller, and authed is the one place that reacts to a 401 by refreshing the
 * token and retrying.
 */
package ru.aldebex.nativeapp

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object Api {
    const val BASE = "https://media-relay.example"

    const val YT_NODE = "https://media-relay.example"

    /** Общий OkHttp с таймаутами. */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Client for authed requests, with an overall call timeout. */
    val fastHttp = http.newBuilder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    data class Tokens(val access: String, val refresh: String)
    data class Track(val id: String, val title: String, val artist: String?, val duration: Int?)
    /**
     * progress defaults to null, so items built without playback data can leave it out.
     */
    data class Item(val id: String, val title: String, val provider: String, val thumb: String?, val progress: Float? = null)
    /** A streamable source. */
    data class Media(val provider: String, val externalId: String, val embedUrl: String)

    suspend fun login(username: String, password: String): Result<Tokens> = withContext(Dispatchers.IO) { loginRequest(username, password) }
    /**
     * Returns the new access token or null; authed treats null as an expired session.
     */
    suspend fun refreshToken(): String? = withContext(Dispatchers.IO) { refreshTokenRequest() }

    /** Authenticated request; on 401 refreshes the token and retries once. */
    suspend fun authed(build: (String) -> Request, token: String): String =
        fastHttp.newCall(build(token)).execute().let { resp ->
            if (resp.code != 401) resp.use { it.body?.string() ?: "" } else {
                // The first response is closed before retrying so its resources are released. Only
                // one refresh is attempted, so a second 401 simply has its body returned.
                resp.close()
                // A null refresh aborts with an IllegalStateException carrying the session-expired
                // message instead of retrying with the stale token.
                val fresh = refreshToken() ?: error("Сессия истекла — войдите заново")
                // build is called again with the fresh token, so the lambda must be able to
                // rebuild the whole request from the token string alone.
                fastHttp.newCall(build(fresh)).execute().use { it.body?.string() ?: "" }
            }
        }

    suspend fun musicList(token: String): Result<List<Track>> = withContext(Dispatchers.IO) { musicListRequest(token) }

    suspend fun musicUpload(token: String, bytes: ByteArray, mime: String, title: String, artist: String?): Result<Unit> =
        withContext(Dispatchers.IO) { musicUploadRequest(bytes, mime, token, title, artist) }

    /**
     * ExtStreamRequest is constructed and invoked at once, the same pattern the other capitalized
     * request objects in this object follow.
     */
    suspend fun extStream(token: String, item: Item): Result<String> = withContext(Dispatchers.IO) { ExtStreamRequest(item, token)() }

    suspend fun streamOf(token: String, id: String): Result<Media> = withContext(Dispatchers.IO) { streamOfRequest(id, token) }

    /**
     * The success value may itself be null, so callers check both the Result and the inner pair,
     * whose second string is optional.
     */
    suspend fun youtubeStream(embedUrl: String): Result<Pair<String, String?>?> = withContext(Dispatchers.IO) { youtubeStreamRequest(embedUrl) }

    suspend fun search(token: String, q: String): Result<List<Item>> = withContext(Dispatchers.IO) { searchRequest(q, token) }

    /**
     * When no provider is given, the default "all" is passed to DiscoverRequest.
     */
    suspend fun discover(token: String, q: String, provider: String = "all"): Result<List<Item>> = withContext(Dispatchers.IO) { DiscoverRequest(q, provider, token)() }

    suspend fun saveProgress(token: String, mediaId: String, position: Double, duration: Double?): Result<Unit> = withContext(Dispatchers.IO) { saveProgressRequest(mediaId, position, token, duration) }
    suspend fun continueWatching(token: String): Result<List<Item>> = withContext(Dispatchers.IO) { ContinueWatchingRequest(token)() }

    suspend fun me(token: String): Result<Profile> = withContext(Dispatchers.IO) { meRequest(token) }
    suspend fun setNickColor(token: String, color: String): Result<Unit> = withContext(Dispatchers.IO) { setNickColorRequest(color, token) }
    /** Аватар как data:URL → URL. */
    suspend fun uploadAvatar(token: String, dataUrl: String): Result<String> = withContext(Dispatchers.IO) { uploadAvatarRequest(dataUrl, token) }
    suspend fun updateAvatar(token: String, url: String?): Result<Unit> = withContext(Dispatchers.IO) { updateAvatarRequest(url, token) }

    suspend fun library(token: String, list: String): Result<List<Item>> = withContext(Dispatchers.IO) { LibraryRequest(token, list)() }

    // ── Каталог аниме ────────────────────

    suspend fun animeCatalog(page: Int, q: String = ""): Result<Pair<List<AnimeRelease>, Int>> = withContext(Dispatchers.IO) { AnimeCatalogRequest(q, page)() }

    /**
     * Unlike the account calls, the anime catalog and episode lookups take no token.
     */
    suspend fun animeEpisodes(releaseId: Int): Result<List<AnimeEpisode>> = withContext(Dispatchers.IO) { AnimeEpisodesRequest(releaseId)() }

    data class Profile(val nickname: String, val avatarUrl: String?, val nickColor: String?)

    data class AnimeRelease(
        val id: Int, val title: String, val cover: String?, val year: Int?,
        val episodes: Int?, val ongoing: Boolean,
    )
    /**
     * hls is nullable, so an episode may arrive without a stream URL.
     */
    data class AnimeEpisode(val ordinal: Int, val name: String, val hls: String?)

    /**
     * The version check also runs without a token, so it can be called before login.
     */
    suspend fun appVersion(): Result<Pair<String, String>> = withContext(Dispatchers.IO) { AppVersionRequest()() }

    suspend fun feed(token: String): Result<List<Item>> = withContext(Dispatchers.IO) { FeedRequest(token)() }
}
