/*
 * Chooses which admin screen to show from the session's persisted flows and animates between
 * login, dashboard, acting-as dashboard and stable detail. The token, acting-as id and label,
 * selected stable id, roles and email are collected as state. Three effects react to them: one
 * refreshes the registry and group flags through stablesApi.list, one registers the device, and
 * one loads the selected stable by id. Child-screen callbacks write both the local selectedStable
 * and the session's selected stable id. Writing the id restarts the load effect, which fetches the
 * stable again from the server.
 */
package alsarix.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminHierarchyApi
import alsarix.admin.network.ApiClient
import alsarix.admin.network.AuthApi
import alsarix.admin.network.DeviceApi
import alsarix.admin.network.OperationsApi
import alsarix.admin.network.ReferenceCatalogApi
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.VariationApi
import alsarix.admin.session.SessionStore
import co.touchlab.kermit.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun AppContent(
  session: SessionStore,
  stablesApi: StablesApi,
  deviceApi: DeviceApi,
  authApi: AuthApi,
  appScope: CoroutineScope,
  operationsApi: OperationsApi,
  hierarchyApi: AdminHierarchyApi,
  variationApi: VariationApi,
  catalogApi: ReferenceCatalogApi,
  apiClient: ApiClient,
  adminApi: AdminApi,
) {
  // With an initial value of null, the first composition resolves to Login until the token flow
  // emits.
  val token by session.tokenFlow.collectAsState(initial = null)
  val actingAsId by session.actingAsUserIdFlow.collectAsState(initial = null)
  val actingAsLabel by session.actingAsLabelFlow.collectAsState(initial = null)
  val selectedStableId by session.selectedStableIdFlow.collectAsState(initial = null)
  val roles by session.rolesFlow.collectAsState(initial = emptyList())
  val email by session.emailFlow.collectAsState(initial = null)
  // An exact, case-sensitive match on the role string; any other spelling leaves the user treated
  // as a normal admin.
  val isSuperAdmin = roles.contains("SuperAdmin")

  var selectedStable by remember { mutableStateOf<StableDto?>(null) }
  var stableLoadError by remember { mutableStateOf<String?>(null) }
  /** Whether the signed-in user has any registry; assumed true until the first refresh. */
  var hasAnyRegistry by remember { mutableStateOf(true) }
  /** Whether any stable has synced groups; assumed true until the first refresh. */
  var hasAnyGroups by remember { mutableStateOf(true) }

  // Refreshes the registry and group flags whenever the token, acting-as user or super-admin role
  // changes.
  LaunchedEffect(token, actingAsId, isSuperAdmin) {
    // Signing out puts both flags back to their optimistic defaults, so the next sign-in starts
    // from true rather than from the previous user's results.
    if (token == null) {
      hasAnyRegistry = true
      hasAnyGroups = true
      return@LaunchedEffect
    }
    // snapshotFlow emits once when collection starts, so each effect launch triggers at least one
    // list call; collectLatest cancels an unfinished call if a newer value arrives.
    snapshotFlow {
      Triple(token != null, stablesApi, isSuperAdmin)
    }
      .collectLatest { (_, _, isSuperAdminInner) ->
        stablesApi.list(if (isSuperAdminInner) "role:SuperAdmin" else "mine")
          .onSuccess {
            hasAnyRegistry = it.isNotEmpty()
            // For example, stables with group counts 0 and 3 give true here, and an empty list
            // makes both flags false.
            hasAnyGroups = it.any { s -> s.groupCount > 0 }
          }
      }
  }

  // Device registration whenever the auth token changes.
  LaunchedEffect(token) {
    if (token == null) return@LaunchedEffect
    snapshotFlow {
      Triple(token != null, deviceApi, Unit)
    }.collectLatest {
      // Registration failures are only logged at debug level, so the app carries on whether or not
      // the device registered.
      val platform = Platform().getName()
      deviceApi.register(platform).onFailure { e ->
        Logger.d { "Device registration failed: ${e.message}" }
      }
    }
  }

  // This is set true only by onOpenStableFromAllStables; settings navigation and onBack set it
  // false.
  var openedFromAllStables by remember { mutableStateOf(false) }

  // Keyed on the persisted id, so it runs after every callback that sets the id, even when
  // selectedStable was already assigned locally.
  LaunchedEffect(token, selectedStableId) {
    if (token == null || selectedStableId == null) {
      selectedStable = null
      stableLoadError = null
      return@LaunchedEffect
    }
    // The !! is covered by the null check above; a delegated local cannot be smart-cast.
    stablesApi.get(selectedStableId!!).fold(
      onSuccess = { selectedStable = it; stableLoadError = null },
      onFailure = {
        selectedStable = null
        stableLoadError = it.message ?: "Failed to load stable"
        session.setSelectedStableId(null)
      },
    )
  }

  // The checks run in priority order. A missing token always wins, and a loaded stable outranks
  // acting-as. For example, while acting as user X with a stable open, the detail screen is shown,
  // and going back from it returns to the acting-as dashboard.
  val screen =
    when {
      token == null -> AdminScreen.Login
      // The label prefers the acting-as label and falls back to the signed-in email.
      selectedStable != null -> AdminScreen.StableDetail(actingAsLabel ?: email ?: "", selectedStable!!)
      actingAsId != null ->
        AdminScreen.ActingAs(actingAsId!!, actingAsLabel ?: actingAsId!!)
      else -> AdminScreen.Dashboard
    }

  val density = LocalDensity.current
  // The slide distance is converted to pixels at the current density, for example 60 px at a
  // density of 2.0.
  val sharedAxisSlide = with(density) { 30.dp.roundToPx() }
  // Moving to a screen with a greater depth slides the new content in from +slide and the old one
  // out to -slide; moving to a lower depth mirrors this. The fade-in waits 90 ms and lasts 210 ms,
  // so it ends together with the 300 ms slide, while the fade-out finishes in the first 90 ms.
  AnimatedContent(
    targetState = screen,
    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
    transitionSpec = {
      val forward = targetState.depth > initialState.depth
      val slide = if (forward) sharedAxisSlide else -sharedAxisSlide
      (
        fadeIn(animationSpec = tween(210, delayMillis = 90)) +
          slideInHorizontally(animationSpec = tween(300)) { slide }
      ) togetherWith (
        fadeOut(animationSpec = tween(90)) +
          slideOutHorizontally(animationSpec = tween(300)) { -slide }
        )
    },
    label = "admin-screen",
  ) { target ->
    when (target) {
      AdminScreen.Login ->
        LoginScreen(
          authApi = authApi,
          session = session,
          appScope = appScope,
        )

      // Dashboard and ActingAs render DashboardRoot with identical arguments. Only the screen
      // value differs, and that difference is what makes AnimatedContent animate between them.
      AdminScreen.Dashboard ->
        DashboardRoot(
          session = session,
          appScope = appScope,
          deviceApi = deviceApi,
          stablesApi = stablesApi,
          operationsApi = operationsApi,
          hierarchyApi = hierarchyApi,
          catalogApi = catalogApi,
          apiClient = apiClient,
          isSuperAdmin = isSuperAdmin,
          hasAnyRegistry = hasAnyRegistry,
          hasAnyGroups = hasAnyGroups,
          userLabel = email,
          onActingAs = { id, label -> appScope.launch { session.setActingAs(id, label) } },
          onNavigateToStableSettings = { stable ->
            openedFromAllStables = false
            selectedStable = stable
            appScope.launch { session.setSelectedStableId(stable.id) }
          },
          onOpenStableFromAllStables = { stable ->
            openedFromAllStables = true
            selectedStable = stable
            appScope.launch { session.setSelectedStableId(stable.id) }
          },
          adminApi = adminApi,
        )

      is AdminScreen.ActingAs ->
        DashboardRoot(
          session = session,
          appScope = appScope,
          deviceApi = deviceApi,
          stablesApi = stablesApi,
          operationsApi = operationsApi,
          hierarchyApi = hierarchyApi,
          catalogApi = catalogApi,
          apiClient = apiClient,
          isSuperAdmin = isSuperAdmin,
          hasAnyRegistry = hasAnyRegistry,
          hasAnyGroups = hasAnyGroups,
          userLabel = email,
          onActingAs = { id, label -> appScope.launch { session.setActingAs(id, label) } },
          onNavigateToStableSettings = { stable ->
            openedFromAllStables = false
            selectedStable = stable
            appScope.launch { session.setSelectedStableId(stable.id) }
          },
          onOpenStableFromAllStables = { stable ->
            openedFromAllStables = true
            selectedStable = stable
            appScope.launch { session.setSelectedStableId(stable.id) }
          },
          adminApi = adminApi,
        )

      is AdminScreen.StableDetail ->
        StableDetailScreen(
          userLabel = target.userLabel,
          stable = target.stable,
          session = session,
          adminApi = adminApi,
          variationApi = variationApi,
          catalogApi = catalogApi,
          operationsApi = operationsApi,
          hierarchyApi = hierarchyApi,
          stablesApi = stablesApi,
          apiClient = apiClient,
          appScope = appScope,
          isSuperAdmin = isSuperAdmin,
          onBack = {
            openedFromAllStables = false
            selectedStable = null
            appScope.launch { session.setSelectedStableId(null) }
          },
          onSaved = { updated ->
            if (updated == null) {
              // A null update means the detail screen wants a fresh copy, so the stable is
              // refetched by id. If nothing is selected the lambda returns early. A failed fetch
              // keeps the stable already shown.
              val id = selectedStable?.id ?: return@StableDetailScreen
              appScope.launch {
                stablesApi.get(id).fold(
                  onSuccess = { selectedStable = it },
                  onFailure = {},
                )
              }
            } else {
              // A non-null update replaces the shown stable directly, without a network call.
              selectedStable = updated
            }
          },
        )
    }
  }
}
