/*
 * Drives the whole app through its UI against StubServer, running in the same process on a free
 * local port, with a session file that starts absent. Each test signs in through the real login
 * form, then checks screens by waiting for text. Bumping starts changes the key around App, which
 * discards the composition and builds a new App that rereads the session file, as a restart would.
 */
package alsarix.admin

import alsarix.admin.session.SessionStore
import alsarix.admin.stub.StubServer
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AppTest {
  private val stub = StubServer()
  /**
   * Port 0 lets the system pick a free port. url reads it back through a suspend call, hence
   * runBlocking.
   */
  private val server = stub.start(0)
  private val url = runBlocking { "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}" }
  /**
   * The temporary file is deleted at once, so SessionStore starts with nothing stored.
   */
  private val sessionFile = File.createTempFile("session", ".properties").apply { delete(); deleteOnExit() }
  private val starts = mutableIntStateOf(0)

  @After
  fun stop() = server.stop()

  /**
   * Waits up to ten seconds, since requests and recomposition finish asynchronously.
   */
  private fun ComposeUiTest.see(text: String) = waitUntilAtLeastOneExists(hasText(text), 10_000)

  private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()

  private fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

  private fun ComposeUiTest.signIn(email: String, password: String) {
    see("Sign in")
    type("Email", email)
    type("Password", password)
    click("Sign in")
  }

  /** Starts the app and signs in as one of the stub's users, whose password is their name. */
  private fun ComposeUiTest.startAs(user: String) {
    setContent { key(starts.intValue) { App(sessionFile, url) } }
    signIn("$user@example.com", user)
    see("Log out")
  }

  private fun ComposeUiTest.switchTo(user: String) {
    click("Log out")
    signIn("$user@example.com", user)
    see("Log out")
  }

  private fun storedStableId() = SessionStore(sessionFile).selectedStableIdFlow.value

  @Test
  fun signInChecksFieldsAndPairAndIsKeptAcrossStarts() = runComposeUiTest {
    setContent { key(starts.intValue) { App(sessionFile, url) } }
    signIn("", "")
    see("Fill in email and password")
    // The wrong-password text is the server's reply body, passed through ApiClient and Form.
    signIn("owner@example.com", "wrong")
    see("Wrong email or password")
    signIn("owner@example.com", "owner")
    see("Log out")
    // Simulated restart: the token read back from the file keeps the user signed in, so the login
    // form must not appear.
    starts.intValue++
    waitForIdle()
    see("Log out")
    onNodeWithText("Sign in").assertDoesNotExist()
  }

  @Test
  fun deviceIsRegisteredAndForgottenAtLogOut() = runComposeUiTest {
    startAs("owner")
    // Expects exactly one device registered under Platform's name after sign-in, and polls because
    // registration completes asynchronously.
    waitUntil(timeoutMillis = 10_000) { stub.devices.values.toList() == listOf(Platform().getName()) }
    click("Log out")
    see("Sign in")
    waitUntil(timeoutMillis = 10_000) { stub.devices.isEmpty() }
  }

  @Test
  fun dashboardShowsNoticesAndAdminSectionsByUser() = runComposeUiTest {
    // new owns no stables and is not a super admin, so both notices show and Users is absent.
    startAs("new")
    see("You have no stables yet.")
    see("No stable has groups yet.")
    onNodeWithText("Users").assertDoesNotExist()
    switchTo("owner")
    see("North stable")
    waitForIdle()
    onNodeWithText("You have no stables yet.").assertDoesNotExist()
    onNodeWithText("No stable has groups yet.").assertDoesNotExist()
  }

  @Test
  fun accountChangesPassword() = runComposeUiTest {
    startAs("owner")
    click("Account")
    see("Signed in as owner@example.com")
    see("Not a super admin")
    // Clicking with the field still empty triggers Form's blank check before any request.
    click("Change password")
    see("Fill in new password")
    type("New password", "fresh")
    click("Change password")
    see("Password changed")
    click("Log out")
    signIn("owner@example.com", "owner")
    // After the change, the old password is refused and the new one accepted.
    see("Wrong email or password")
    signIn("owner@example.com", "fresh")
    see("Log out")
  }

  @Test
  fun actingAsUserListsThatUsersStables() = runComposeUiTest {
    startAs("admin")
    click("Users")
    see("Act as owner@example.com")
    click("Act as owner@example.com")
    see("North stable")
  }

  @Test
  fun catalogItemsAreAddedBySuperAdminOnly() = runComposeUiTest {
    startAs("admin")
    click("Breeds")
    click("Add")
    see("Fill in name")
    type("Name", "Arabian")
    click("Add")
    // Expects two nodes: the field keeps the typed name after sending, and the reloaded list shows
    // it too.
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Arabian").fetchSemanticsNodes().size == 2 }
    switchTo("owner")
    click("Breeds")
    see("Arabian")
    onNodeWithText("Add").assertDoesNotExist()
  }

  @Test
  fun adminToolsCreateStableThatAllStablesOpenAndOwnerLists() = runComposeUiTest {
    startAs("admin")
    click("Admin tools")
    click("Create stable")
    see("Fill in stable name and owner email")
    type("Stable name", "East stable")
    type("Owner email", "nobody@example.com")
    click("Create stable")
    // The 404 body from admin/stables becomes the form's error text.
    see("No user nobody@example.com")
    type("Owner email", "new@example.com")
    click("Create stable")
    see("Stable created")
    click("All stables")
    see("East stable")
    click("East stable")
    // The detail screen shows the signed-in admin's email as its user label.
    see("admin@example.com")
    click("Back")
    switchTo("new")
    see("East stable")
  }

  @Test
  fun saveRenamesTheStable() = runComposeUiTest {
    startAs("owner")
    click("North stable")
    see("Groups: 2")
    type("Name", "")
    click("Save")
    see("Fill in name")
    type("Name", "North barn")
    click("Save")
    // Once the PUT returns, the heading drops the old name; the field already held the new one.
    waitUntilDoesNotExist(hasText("North stable"), 10_000)
    click("Back")
    see("North barn")
  }

  @Test
  fun myStablesOpenStableThatIsStoredUntilBackOrUnknown() = runComposeUiTest {
    startAs("owner")
    click("North stable")
    see("Groups: 2")
    see("owner@example.com")
    starts.intValue++
    waitForIdle()
    see("Groups: 2")
    click("Back")
    // Back is expected to clear the stored stable id in the file.
    waitUntil(timeoutMillis = 10_000) { storedStableId() == null }
    // A stable id the server does not know, stored before a restart, is expected to be cleared
    // while the dashboard still appears.
    SessionStore(sessionFile).setSelectedStableId("gone")
    starts.intValue++
    waitUntil(timeoutMillis = 10_000) { storedStableId() == null }
    see("Log out")
  }
}
