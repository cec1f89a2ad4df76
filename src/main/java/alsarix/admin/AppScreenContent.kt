/*
 * Routes the current AdminScreen to the composable that draws it, using a set of API clients, the
 * session store and shared mutable state handed in from outside. The dashboard and detail
 * callbacks write two shared values, selectedStable and openedFromAllStables, and the detail
 * screen's back action resets both. The order of those writes matters. A section in All Stables or
 * Users raises openedFromAllStables first, and leaving a stable detail later lowers it again and
 * clears the acting-as user.
 */
package alsarix.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import alsarix.admin.ui.AdminDashboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever content of that
 * shape is expected. The hasAnyRegistry, hasAnyGroups and email values are read during
 * composition, so a change to them recomposes the branch that read them.
 */
private class AppScreenContent(
    val authApi: AuthApi,
    val session: SessionStore,
    val isSuperAdmin: Boolean,
    val appScope: CoroutineScope,
    val deviceApi: DeviceApi,
    val stablesApi: StablesApi,
    val operationsApi: OperationsApi,
    val hierarchyApi: AdminHierarchyApi,
    val variationApi: VariationApi,
    val catalogApi: ReferenceCatalogApi,
    val apiClient: ApiClient,
    val hasAnyRegistry: MutableState<Boolean>,
    val hasAnyGroups: MutableState<Boolean>,
    val email: State<String>,
    val adminApi: AdminApi,
    val openedFromAllStables: MutableState<Boolean>,
    val selectedStable: MutableState<StableDto?>,
) : @Composable (AnimatedContentScope, AdminScreen) -> Unit {
    /**
     * The AnimatedContentScope parameter of the function type arrives first; it is not used by any
     * branch.
     */
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        current: AdminScreen,
    ) {
        // Top-level screen router.
        when (current) {
            // The login screen gets only the auth client, the session and the app scope, not the
            // stable or admin clients.
            AdminScreen.Login ->
                LoginScreen(
                    authApi = authApi,
                    session = session,
                    appScope = appScope,
                )
            // The arguments are positional, so their order must match the AdminDashboard parameter
            // list. Swapping two section lambdas would swap which section appears where, without
            // any type error.
            AdminScreen.Dashboard ->
                AdminDashboard(
                    isSuperAdmin,
                    hasAnyRegistry.value,
                    hasAnyGroups.value,
                    {
                        // Device logout runs in the app scope so it survives the
                        // session being cleared right after.
                        appScope.launch { deviceLogout(deviceApi) }
                        // launch returns at once, so the session is cleared before deviceLogout
                        // has finished. The logout call receives only deviceApi and nothing taken
                        // from the session.
                        session.clear()
                    },
                    { AccountSection(isSuperAdmin, authApi, email.value) },
                    {
                        // The callback sets only the flag and leaves selectedStable alone. The
                        // flag tells onBack later that acting-as must be dropped.
                        AllStablesSection(adminApi, stablesApi, session) {
                            // Stays true until onBack on the stable detail screen resets it.
                            openedFromAllStables.value = true
                        }
                    },
                    {
                        // This path sets selectedStable but leaves openedFromAllStables unchanged.
                        // A detail opened from here therefore keeps the acting-as user on back,
                        // unless the flag is still set from an earlier All Stables or Users visit.
                        MyStablesSection(stablesApi, session, email.value) { stable ->
                            selectedStable.value = stable
                        }
                    },
                    {
                        // Shares the flag with All Stables, so a detail reached from Users also
                        // ends acting-as on back.
                        UsersSection(adminApi, stablesApi, session) {
                            openedFromAllStables.value = true
                        }
                    },
                    { BreedsSection(apiClient, isSuperAdmin) },
                    { TraitsSection(apiClient, isSuperAdmin) },
                    { HealthSignalSection(apiClient, isSuperAdmin) },
                    { InseminationSection(apiClient, isSuperAdmin) },
                    { TreatmentTypesSection(apiClient, isSuperAdmin) },
                    { AdminToolsSection(adminApi) },
                )
            is AdminScreen.ActingAs ->
                ActingAsUserHome(
                    userLabel = current.label,
                    stablesApi = stablesApi,
                    session = session,
                    onOpenStable = { stable ->
                        selectedStable.value = stable
                        session.setSelectedStableId(stable.id)
                    },
                )
            is AdminScreen.StableDetail ->
                StableDetailScreen(
                    userLabel = current.userLabel,
                    stable = current.stable,
                    operationsApi = operationsApi,
                    hierarchyApi = hierarchyApi,
                    variationApi = variationApi,
                    catalogApi = catalogApi,
                    apiClient = apiClient,
                    session = session,
                    adminApi = adminApi,
                    stablesApi = stablesApi,
                    appScope = appScope,
                    isSuperAdmin = isSuperAdmin,
                    onSaved = { if (it != null) selectedStable.value = it },
                    onBack = {
                        selectedStable.value = null
                        session.setSelectedStableId(null)
                        // A detail opened from All Stables also leaves the
                        // acting-as user on the way back.
                        if (openedFromAllStables.value) {
                            // Lowering the flag here keeps a later detail opened from My Stables
                            // from also clearing acting-as.
                            openedFromAllStables.value = false
                            // Runs only when the flag was set, after the selected stable and its
                            // stored id were already cleared.
                            session.clearActingAs()
                        }
                    },
                )
        }
    }
}
