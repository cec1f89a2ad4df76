/*
 * Builds the admin screens from two helpers. Form collects text fields and launches a suspend
 * submit whose Result becomes a message under the button. Loaded runs a suspend load once per key
 * and shows the value or the error. App creates one SessionStore and one ApiClient and passes
 * them, with thin API wrappers, to AppContent, so every request carries the session's current
 * token and acted-as user. DashboardRoot fills AdminDashboard's slots with the sections below, and
 * the five catalog sections share CatalogSection, which reloads its list after each add.
 */
package alsarix.admin

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminHierarchyApi
import alsarix.admin.network.ApiClient
import alsarix.admin.network.AuthApi
import alsarix.admin.network.CatalogItemDto
import alsarix.admin.network.DeviceApi
import alsarix.admin.network.OperationsApi
import alsarix.admin.network.ReferenceCatalogApi
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserDto
import alsarix.admin.network.VariationApi
import alsarix.admin.session.SessionStore
import alsarix.admin.ui.AdminDashboard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A screen of the app; a deeper screen slides in from the right. */
sealed class AdminScreen(val depth: Int) {
  data object Login : AdminScreen(0)

  data object Dashboard : AdminScreen(1)

  /**
   * Carries the acted-as user's id and display label; StableDetail carries the label shown above
   * the stable and the stable itself.
   */
  data class ActingAs(val id: String, val label: String) : AdminScreen(2)

  data class StableDetail(val userLabel: String, val stable: StableDto) : AdminScreen(3)
}

/**
 * getName gives "Desktop " followed by the JVM's os.name property, the exact string the device
 * test compares registrations with.
 */
class Platform {
  fun getName() = "Desktop " + System.getProperty("os.name")
}

/**
 * Hands back unregister's Result instead of throwing on a refusal, so the caller goes on to clear
 * the session either way.
 */
suspend fun deviceLogout(deviceApi: DeviceApi) = deviceApi.unregister()

@Composable
private fun Page(content: @Composable () -> Unit) =
  Column(Modifier.padding(24.dp), Arrangement.spacedBy(8.dp)) { content() }

/**
 * Posts both fields to auth/login and, on success, stores the token, email and roles; a refusal
 * shows the server's text under the form. The launch runs in appScope, not in the form's own
 * composition scope.
 */
@Composable
fun LoginScreen(authApi: AuthApi, session: SessionStore, appScope: CoroutineScope) = Page {
  Text("Admin sign-in", style = MaterialTheme.typography.headlineSmall)
  Form("Sign in", listOf("Email", "Password"), scope = appScope) { (email, password) ->
    authApi.login(email, password).onSuccess { session.signIn(it.token, it.email, it.roles) }
  }
}

/**
 * Only wires things: the lambdas go to AdminDashboard by position, so their order must match its
 * parameters, from logout through admin tools. Choosing a user sends that user's id and email up
 * through onActingAs.
 */
@Composable
fun DashboardRoot(
  session: SessionStore,
  appScope: CoroutineScope,
  deviceApi: DeviceApi,
  stablesApi: StablesApi,
  operationsApi: OperationsApi,
  hierarchyApi: AdminHierarchyApi,
  catalogApi: ReferenceCatalogApi,
  apiClient: ApiClient,
  isSuperAdmin: Boolean,
  hasAnyRegistry: Boolean,
  hasAnyGroups: Boolean,
  userLabel: String?,
  onActingAs: (String, String) -> Unit,
  onNavigateToStableSettings: (StableDto) -> Unit,
  onOpenStableFromAllStables: (StableDto) -> Unit,
  adminApi: AdminApi,
) {
  AdminDashboard(
    isSuperAdmin,
    hasAnyRegistry,
    hasAnyGroups,
    // The device is forgotten while the token is still stored, then the session is cleared.
    { appScope.launch { deviceLogout(deviceApi); session.clear() } },
    { AccountSection(isSuperAdmin, AuthApi(apiClient), userLabel) },
    { AllStablesSection(adminApi, stablesApi, session, onOpenStableFromAllStables) },
    { MyStablesSection(stablesApi, session, userLabel, onNavigateToStableSettings) },
    { UsersSection(adminApi, stablesApi, session) { onActingAs(it.id, it.email) } },
    { BreedsSection(apiClient, isSuperAdmin) },
    { TraitsSection(apiClient, isSuperAdmin) },
    { HealthSignalSection(apiClient, isSuperAdmin) },
    { InseminationSection(apiClient, isSuperAdmin) },
    { TreatmentTypesSection(apiClient, isSuperAdmin) },
    { AdminToolsSection(adminApi) },
  )
}

/**
 * Lists stables with scope mine. ApiClient sends the session's acted-as id as a header, so the
 * server decides whose stables come back.
 */
@Composable
fun ActingAsUserHome(userLabel: String, stablesApi: StablesApi, session: SessionStore, onOpenStable: (StableDto) -> Unit) =
  Page {
    Text("Acting as $userLabel", style = MaterialTheme.typography.headlineSmall)
    MyStablesSection(stablesApi, session, userLabel, onOpenStable)
  }

/**
 * Shows the stable and a Save form prefilled with its name. A successful PUT hands the returned
 * StableDto to onSaved, and with no done text, success leaves no message.
 */
@Composable
fun StableDetailScreen(
  userLabel: String,
  stable: StableDto,
  session: SessionStore,
  adminApi: AdminApi,
  variationApi: VariationApi,
  catalogApi: ReferenceCatalogApi,
  operationsApi: OperationsApi,
  hierarchyApi: AdminHierarchyApi,
  stablesApi: StablesApi,
  apiClient: ApiClient,
  appScope: CoroutineScope,
  isSuperAdmin: Boolean,
  onBack: () -> Unit,
  onSaved: (StableDto?) -> Unit,
) = Page {
  TextButton(onBack) { Text("Back") }
  Text(userLabel)
  Text(stable.name, style = MaterialTheme.typography.headlineSmall)
  Text("Groups: ${stable.groupCount}")
  Form("Save", listOf("Name"), listOf(stable.name), scope = appScope) { (name) ->
    stablesApi.save(stable.id, name).onSuccess(onSaved)
  }
}

/**
 * remember keeps one SessionStore and one ApiClient for this composition, so recomposing neither
 * rereads the file nor builds a new HTTP client. A fresh App, as when the test changes its key,
 * rereads the file.
 */
@Composable
fun App(sessionFile: File, serverUrl: String) {
  val session = remember { SessionStore(sessionFile) }
  val client = remember { ApiClient(serverUrl, session) }
  val appScope = rememberCoroutineScope()
  MaterialTheme {
    AppContent(
      session, StablesApi(client), DeviceApi(client), AuthApi(client), appScope, OperationsApi(), AdminHierarchyApi(),
      VariationApi(), ReferenceCatalogApi(), client, AdminApi(client),
    )
  }
}

/** A field for each label and a button that sends them unless one is empty. */
@Composable
internal fun Form(
  action: String,
  labels: List<String>,
  initial: List<String> = labels.map { "" },
  done: String? = null,
  scope: CoroutineScope = rememberCoroutineScope(),
  submit: suspend (List<String>) -> Result<*>,
) {
  // initial is read only on first composition, so later values do not reset the fields. Fields
  // match labels by index, so initial needs at least as many entries as labels.
  val values = remember { initial.toMutableStateList() }
  var message by remember { mutableStateOf<String?>(null) }
  // Any label containing "assword", such as Password or New password, is masked.
  labels.forEachIndexed { i, label ->
    OutlinedTextField(
      values[i],
      { values[i] = it },
      label = { Text(label) },
      singleLine = true,
      visualTransformation = if ("assword" in label) PasswordVisualTransformation() else VisualTransformation.None,
    )
  }
  Button({
    // One blank field blocks the send, and the message names every label. For example, Stable name
    // and Owner email give "Fill in stable name and owner email".
    if (values.any { it.isBlank() }) {
      message = "Fill in " + labels.joinToString(" and ") { it.lowercase() }
    } else {
      // Success shows done, which defaults to null and so clears the message. Failure shows the
      // exception's text, which ApiClient fills from the server's reply.
      scope.launch { message = submit(values.toList()).fold({ done }, { it.message }) }
    }
  }) { Text(action) }
  message?.let { Text(it, color = if (it == done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
}

@Composable
private fun <T> Loaded(key: Any, load: suspend () -> Result<T>, content: @Composable (T) -> Unit) {
  // remember(key) resets the result to null when the key changes, so the old content vanishes and
  // nothing is drawn until the new load ends.
  var result by remember(key) { mutableStateOf<Result<T>?>(null) }
  LaunchedEffect(key) { result = load() }
  result?.onSuccess { content(it) }?.onFailure { Text(it.message ?: "Failed to load", color = MaterialTheme.colorScheme.error) }
}

@Composable
fun AccountSection(isSuperAdmin: Boolean, authApi: AuthApi, email: String?) {
  Text("Signed in as ${email.orEmpty()}")
  Text(if (isSuperAdmin) "Super admin" else "Not a super admin")
  // Uses the form's own remembered scope, so leaving the Account tab cancels a pending change.
  Form("Change password", listOf("New password"), done = "Password changed") { (password) ->
    authApi.changePassword(password)
  }
}

/**
 * Keyed on the scope string, so each list loads once per scope while shown. The scope is sent as a
 * query parameter, for example stables?scope=mine.
 */
@Composable
private fun StableList(stablesApi: StablesApi, scope: String, onOpen: (StableDto) -> Unit) =
  Loaded(scope, { stablesApi.list(scope) }) { stables ->
    stables.forEach { TextButton({ onOpen(it) }) { Text(it.name) } }
  }

@Composable
fun AllStablesSection(adminApi: AdminApi, stablesApi: StablesApi, session: SessionStore, onOpen: (StableDto) -> Unit) =
  StableList(stablesApi, "role:SuperAdmin", onOpen)

@Composable
fun MyStablesSection(stablesApi: StablesApi, session: SessionStore, email: String?, onOpen: (StableDto) -> Unit) =
  StableList(stablesApi, "mine", onOpen)

/**
 * Keyed on the adminApi object, a class without its own equals, so only a new AdminApi instance
 * triggers a reload.
 */
@Composable
fun UsersSection(adminApi: AdminApi, stablesApi: StablesApi, session: SessionStore, onActAs: (UserDto) -> Unit) =
  Loaded(adminApi, { adminApi.users() }) { users ->
    users.forEach { TextButton({ onActAs(it) }) { Text("Act as ${it.email}") } }
  }

@Composable
private fun CatalogSection(apiClient: ApiClient, isSuperAdmin: Boolean, kind: String) {
  // added counts successful adds and is Loaded's key. Each add moves it, for example from 0 to 1,
  // which reruns the GET so the new item appears.
  var added by remember { mutableIntStateOf(0) }
  // Only a super admin gets the Add form, but everyone sees the list.
  if (isSuperAdmin) {
    Form("Add", listOf("Name")) { (name) ->
      apiClient.call<CatalogItemDto>(HttpMethod.Post, "catalog/$kind", mapOf("name" to name)).onSuccess { added++ }
    }
  }
  Loaded(added, { apiClient.call<List<CatalogItemDto>>(HttpMethod.Get, "catalog/$kind") }) { items ->
    items.forEach { Text(it.name) }
  }
}

/**
 * Each catalog section differs only in the path segment after catalog/.
 */
@Composable fun BreedsSection(apiClient: ApiClient, isSuperAdmin: Boolean) = CatalogSection(apiClient, isSuperAdmin, "breeds")

@Composable fun TraitsSection(apiClient: ApiClient, isSuperAdmin: Boolean) = CatalogSection(apiClient, isSuperAdmin, "traits")

@Composable
fun HealthSignalSection(apiClient: ApiClient, isSuperAdmin: Boolean) = CatalogSection(apiClient, isSuperAdmin, "health-signals")

@Composable
fun InseminationSection(apiClient: ApiClient, isSuperAdmin: Boolean) = CatalogSection(apiClient, isSuperAdmin, "insemination")

@Composable
fun TreatmentTypesSection(apiClient: ApiClient, isSuperAdmin: Boolean) = CatalogSection(apiClient, isSuperAdmin, "treatment-types")

/**
 * Posts both fields to admin/stables; a refusal, such as an unknown owner email, shows the
 * server's text.
 */
@Composable
fun AdminToolsSection(adminApi: AdminApi) =
  Form("Create stable", listOf("Stable name", "Owner email"), done = "Stable created") { (name, ownerEmail) ->
    adminApi.createStable(name, ownerEmail)
  }
