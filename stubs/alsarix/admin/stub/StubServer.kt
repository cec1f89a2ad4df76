// Stands in for the admin app's server, which can't be had here: its API, kept in memory.
package alsarix.admin.stub

import alsarix.admin.network.CatalogItemDto
import alsarix.admin.network.LoginDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.UserDto
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.util.UUID

class StubServer {
  private val users = listOf(
    UserDto("u1", "admin@example.com", listOf("SuperAdmin")),
    UserDto("u2", "owner@example.com", listOf("User")),
    UserDto("u3", "new@example.com", listOf("User")),
  )
  private val passwords = users.associate { it.id to it.email.substringBefore("@") }.toMutableMap()
  private val stables = mutableMapOf("s1" to StableDto("s1", "North stable", 2), "s2" to StableDto("s2", "South stable", 0))
  private val owners = mutableMapOf("s1" to "u2", "s2" to "u2")
  private val tokens = mutableMapOf<String, UserDto>()
  val devices = mutableMapOf<String, String>()
  private val catalogs = mutableMapOf<String, MutableList<CatalogItemDto>>()

  private fun RoutingContext.token() = call.request.headers["Authorization"].orEmpty().removePrefix("Bearer ")

  private suspend fun RoutingContext.body() = call.receive<Map<String, String>>()

  /** The caller, or null once 401 or 403 is sent. */
  private suspend fun RoutingContext.user(role: String? = null): UserDto? {
    val user = tokens[token()]
    when {
      user == null -> call.respondText("Sign in first", status = HttpStatusCode.Unauthorized)
      role != null && role !in user.roles -> call.respondText("Only for $role", status = HttpStatusCode.Forbidden)
      else -> return user
    }
    return null
  }

  private suspend fun RoutingContext.stable(): StableDto? {
    user() ?: return null
    val id = call.parameters["id"]!!
    return stables[id] ?: null.also { call.respondText("No stable $id", status = HttpStatusCode.NotFound) }
  }

  fun start(port: Int, wait: Boolean = false) = embeddedServer(CIO, port, "127.0.0.1") {
    install(ContentNegotiation) { json() }
    routing {
      post("auth/login") {
        val body = body()
        val user = users.find { it.email == body["email"] && passwords[it.id] == body["password"] }
          ?: return@post call.respondText("Wrong email or password", status = HttpStatusCode.Unauthorized)
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        call.respond(LoginDto(token, user.email, user.roles))
      }
      post("auth/password") {
        passwords[(user() ?: return@post).id] = body().getValue("password")
        call.respond(HttpStatusCode.NoContent)
      }
      get("stables") {
        val scope = call.parameters["scope"]
        val user = user(if (scope == "mine") null else scope.orEmpty().removePrefix("role:")) ?: return@get
        val owner = call.request.headers["X-Acting-As"]?.takeIf { "SuperAdmin" in user.roles } ?: user.id
        call.respond(stables.values.filter { scope != "mine" || owners[it.id] == owner })
      }
      get("stables/{id}") { stable()?.let { call.respond(it) } }
      put("stables/{id}") {
        val stable = stable()?.copy(name = body().getValue("name")) ?: return@put
        stables[stable.id] = stable
        call.respond(stable)
      }
      post("devices") { user()?.let { devices[token()] = body().getValue("platform"); call.respond(HttpStatusCode.NoContent) } }
      delete("devices") { user()?.let { devices.remove(token()); call.respond(HttpStatusCode.NoContent) } }
      get("admin/users") { user("SuperAdmin")?.let { call.respond(users) } }
      post("admin/stables") {
        user("SuperAdmin") ?: return@post
        val body = body()
        val owner = users.find { it.email == body["ownerEmail"] }
          ?: return@post call.respondText("No user ${body["ownerEmail"]}", status = HttpStatusCode.NotFound)
        val stable = StableDto("s${stables.size + 1}", body.getValue("name"), 0)
        stables[stable.id] = stable
        owners[stable.id] = owner.id
        call.respond(stable)
      }
      get("catalog/{kind}") { user()?.let { call.respond(catalogs[call.parameters["kind"]].orEmpty()) } }
      post("catalog/{kind}") {
        user("SuperAdmin") ?: return@post
        val items = catalogs.getOrPut(call.parameters["kind"]!!) { mutableListOf() }
        val item = CatalogItemDto("c${items.size + 1}", body().getValue("name"))
        items += item
        call.respond(item)
      }
    }
  }.start(wait)
}

fun main(args: Array<String>) {
  StubServer().start(args.firstOrNull()?.toInt() ?: 8080, wait = true)
}
