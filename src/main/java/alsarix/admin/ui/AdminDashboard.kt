/*
 * Builds an ordered list of tab titles and section composables, leaving out the super-admin ones
 * for other users. Only the selected section is drawn, under a scrollable tab row. The sections
 * arrive as slots, so this code decides layout and visibility but not content.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Log out, the notices, and a tab for each section; some only for a super admin. */
@Composable
fun AdminDashboard(
  isSuperAdmin: Boolean,
  hasAnyRegistry: Boolean,
  hasAnyGroups: Boolean,
  onLogout: () -> Unit,
  account: @Composable () -> Unit,
  allStables: @Composable () -> Unit,
  myStables: @Composable () -> Unit,
  users: @Composable () -> Unit,
  breeds: @Composable () -> Unit,
  traits: @Composable () -> Unit,
  healthSignal: @Composable () -> Unit,
  insemination: @Composable () -> Unit,
  treatmentTypes: @Composable () -> Unit,
  adminTools: @Composable () -> Unit,
) {
  // takeIf yields null for a non-super admin, and listOfNotNull drops it, giving 7 tabs instead of
  // 10. Positions shift too: Account is index 1 then, and index 4 for a super admin.
  val sections = listOfNotNull(
    "My stables" to myStables,
    ("All stables" to allStables).takeIf { isSuperAdmin },
    ("Users" to users).takeIf { isSuperAdmin },
    ("Admin tools" to adminTools).takeIf { isSuperAdmin },
    "Account" to account,
    "Breeds" to breeds,
    "Traits" to traits,
    "Health signals" to healthSignal,
    "Insemination" to insemination,
    "Treatment types" to treatmentTypes,
  )
  // An index into sections. It starts on My stables, which is first in both lists.
  var selected by remember { mutableIntStateOf(0) }
  Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(8.dp)) {
    Button(onLogout) { Text("Log out") }
    // The notices depend only on the flags passed in, not on any section's loaded data.
    if (!hasAnyRegistry) Text("You have no stables yet.")
    if (!hasAnyGroups) Text("No stable has groups yet.")
    PrimaryScrollableTabRow(selected) {
      sections.forEachIndexed { i, (title) -> Tab(i == selected, { selected = i }, text = { Text(title) }) }
    }
    // Only the selected section is composed, so its loads run when its tab opens and its
    // remembered state is dropped on leaving.
    Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) { sections[selected].second() }
  }
}
