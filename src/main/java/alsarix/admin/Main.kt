/*
 * Opens one window that ends the app when closed, keeping the session in the home folder and
 * taking the server address from the admin.server property, else localhost.
 */
package alsarix.admin

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File

fun main() = application {
  Window(::exitApplication, title = "Stables admin") {
    App(File(System.getProperty("user.home"), ".stables-admin.properties"), System.getProperty("admin.server", "http://localhost:8080"))
  }
}
