/*
 * Keeps session values as string properties loaded once from the file, each mirrored by a
 * StateFlow that the screens and ApiClient read. Every change updates properties and flows
 * together, then rewrites the whole file, so a restart sees the last state.
 */
package alsarix.admin.session

import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/** The sign-in, acted-as user and open stable, kept in [file] so that they survive a restart. */
class SessionStore(private val file: File) {
  private val stored = Properties().apply { if (file.exists()) file.reader().use(::load) }
  private val flows = mutableMapOf<String, MutableStateFlow<String?>>()

  /**
   * getOrPut gives one flow per key. All six keys below are created at construction, so clear
   * reaches every one.
   */
  private fun flow(key: String) = flows.getOrPut(key) { MutableStateFlow(stored.getProperty(key)) }

  val tokenFlow: StateFlow<String?> = flow("token")
  val emailFlow: StateFlow<String?> = flow("email")
  val actingAsUserIdFlow: StateFlow<String?> = flow("actingAsUserId")
  val actingAsLabelFlow: StateFlow<String?> = flow("actingAsLabel")
  val selectedStableIdFlow: StateFlow<String?> = flow("selectedStableId")
  /**
   * Roles are stored comma-joined: SuperAdmin,User gives two roles, and a missing or empty value
   * gives an empty list.
   */
  val rolesFlow = flow("roles").map { it.orEmpty().split(",").filter(String::isNotEmpty) }

  private fun set(vararg values: Pair<String, String?>) {
    for ((key, value) in values) {
      if (value == null) stored.remove(key) else stored.setProperty(key, value)
      flow(key).value = value
    }
    file.writer().use { stored.store(it, null) }
  }

  /** The token comes last, so the screen it opens already has the roles. */
  fun signIn(token: String, email: String, roles: List<String>) =
    set("roles" to roles.joinToString(","), "email" to email, "token" to token)

  fun setSelectedStableId(id: String?) = set("selectedStableId" to id)

  fun setActingAs(id: String, label: String) = set("actingAsUserId" to id, "actingAsLabel" to label)

  fun clearActingAs() = set("actingAsUserId" to null, "actingAsLabel" to null)

  fun clear() = set(*flows.keys.map { it to null }.toTypedArray())
}
