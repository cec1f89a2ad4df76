/*
 * Wraps one Ktor client so that every request goes below the base URL as JSON and carries the
 * session's current token and acted-as user. Server refusals and transport errors both come back
 * as failed Results, never as exceptions, except coroutine cancellation. The small API classes
 * only map each method to an HTTP method, a path and a flat string body. The DTOs are the JSON
 * shapes decoded from replies.
 */
package alsarix.admin.network

import alsarix.admin.session.SessionStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable

@Serializable data class StableDto(val id: String, val name: String, val groupCount: Int)

@Serializable data class LoginDto(val token: String, val email: String, val roles: List<String>)

@Serializable data class UserDto(val id: String, val email: String, val roles: List<String>)

@Serializable data class CatalogItemDto(val id: String, val name: String)

/** Calls the server as the session's user; a refusal fails with the server's text. */
class ApiClient(baseUrl: String, @PublishedApi internal val session: SessionStore) {
  @PublishedApi internal val http = HttpClient(CIO) {
    install(ContentNegotiation) { json() }
    defaultRequest {
      url("$baseUrl/")
      contentType(ContentType.Application.Json)
    }
  }

  /**
   * Inline with reified T so the reply body can be decoded to the caller's type.
   */
  suspend inline fun <reified T> call(method: HttpMethod, path: String, body: Map<String, String>? = null): Result<T> =
    runCatching {
      val response = http.request(path) {
        this.method = method
        // The token and acted-as id are read at each call, so signing in or out, or acting as
        // someone, applies to the next request.
        session.tokenFlow.value?.let { bearerAuth(it) }
        session.actingAsUserIdFlow.value?.let { header("X-Acting-As", it) }
        if (body != null) setBody(body)
      }
      // A non-2xx reply fails with its body text, or with the status, such as 401 Unauthorized,
      // when the body is blank.
      if (!response.status.isSuccess()) error(response.bodyAsText().ifBlank { response.status.toString() })
      response.body<T>()
    }.onFailure { if (it is CancellationException) throw it }
}

class AuthApi(private val client: ApiClient) {
  suspend fun login(email: String, password: String) =
    client.call<LoginDto>(HttpMethod.Post, "auth/login", mapOf("email" to email, "password" to password))

  suspend fun changePassword(password: String) =
    client.call<Unit>(HttpMethod.Post, "auth/password", mapOf("password" to password))
}

class StablesApi(private val client: ApiClient) {
  suspend fun list(scope: String) = client.call<List<StableDto>>(HttpMethod.Get, "stables?scope=$scope")

  suspend fun get(id: String) = client.call<StableDto>(HttpMethod.Get, "stables/$id")

  suspend fun save(id: String, name: String) = client.call<StableDto>(HttpMethod.Put, "stables/$id", mapOf("name" to name))
}

class DeviceApi(private val client: ApiClient) {
  suspend fun register(platform: String) = client.call<Unit>(HttpMethod.Post, "devices", mapOf("platform" to platform))

  suspend fun unregister() = client.call<Unit>(HttpMethod.Delete, "devices")
}

class AdminApi(private val client: ApiClient) {
  suspend fun users() = client.call<List<UserDto>>(HttpMethod.Get, "admin/users")

  suspend fun createStable(name: String, ownerEmail: String) =
    client.call<StableDto>(HttpMethod.Post, "admin/stables", mapOf("name" to name, "ownerEmail" to ownerEmail))
}

class OperationsApi

class AdminHierarchyApi

class VariationApi

class ReferenceCatalogApi
