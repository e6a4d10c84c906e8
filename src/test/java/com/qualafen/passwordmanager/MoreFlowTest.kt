/*
 * Drives the app's Compose screens under Robolectric through folder management, file import, the
 * activity log and sharing. Each test checks the outcome both on screen and by querying the server
 * directly through the repositories or the Retrofit API. Every test launches MainActivity with
 * launchApp and, through createVault, starts signed in with an empty vault. The key helper pulls
 * the unlocked SecretKey out of AuthViewModel, so repository calls in the test use the same key as
 * the UI. The private helpers wrap repeated clicks, settings navigation, the Android document
 * picker and the import button.
 */
package com.qualafen.passwordmanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.repository.FolderRepository
import com.qualafen.passwordmanager.data.repository.PasswordRepository
import com.qualafen.passwordmanager.viewmodel.AuthState
import com.qualafen.passwordmanager.viewmodel.AuthViewModel
import com.qualafen.passwordmanager.viewmodel.VaultViewModel
import java.io.File
import javax.crypto.SecretKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MoreFlowTest {
    /**
     * The empty rule launches no activity itself; launchApp starts MainActivity, and the rule then
     * finds that activity's compose hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()


    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * The row is scrolled into view before the click, because rows lower in the Settings list can
     * lie off screen at the configured 411x891dp size.
     */
    private fun settings(row: String) { click("Settings"); rule.onNodeWithText(row).performScrollTo().performClick() }
    /**
     * Builds a LOGIN entry for user alice whose password is derived from the name, for example
     * pw-Payroll, optionally filed under folderId; the arguments are positional in EntryFormData's
     * constructor order.
     */
    private fun form(name: String, folderId: String? = null) = EntryFormData(
        name, EntryType.LOGIN, "alice", "pw-$name", "", "", emptyMap(), "", emptyList(), emptyList(), false, folderId)
    /**
     * The cast to AuthState.Unlocked throws if the vault is not unlocked yet, so call this only
     * after createVault has finished; the lateinit key is assigned inside onActivity before the
     * function returns.
     */
    private fun ActivityScenario<MainActivity>.key(): SecretKey {
        lateinit var key: SecretKey
        onActivity { key = (ViewModelProvider(it)[AuthViewModel::class.java].state.value as AuthState.Unlocked).key }
        return key
    }
    /**
     * Reads folders from the server rather than from the view model, so assertions see the stored
     * state; runBlocking holds the test thread until the call returns.
     */
    private fun serverFolders() = runBlocking { FolderRepository().list() }

    /** Create, subfolder, rename, move to top level, delete each way; a blank name cannot be created. */
    @Test fun folders() {
        val app = launchApp()
        rule.createVault()
        settings("Folders")
        rule.waitForText("No folders yet")
        // Relies on the + button being the last clickable node on the screen; any clickable added
        // after it would take this click.
        rule.onAllNodes(hasClickAction()).onLast().performClick() // the + button
        // typeInto replaces the whole field content, so a later typeInto into field 0 starts from
        // empty rather than appending to these spaces.
        rule.typeInto(0, "   ")
        rule.onNodeWithText("Create").assertIsNotEnabled()
        rule.typeInto(0, "Work"); click("Create")
        // Waiting for the count text makes sure the create round trip has finished before the next
        // action.
        rule.waitForText("1 folder")
        rule.onNodeWithContentDescription("Folder actions").performClick(); click("Add subfolder")
        rule.waitForText("New subfolder of Work")
        rule.typeInto(0, "Mail"); click("Create")
        rule.waitForText("2 folders")
        // Tapping the row opens an editor whose first text field holds the folder name; replacing
        // it with Inbox and saving renames Mail.
        click("Mail"); rule.typeInto(0, "Inbox"); click("Save")
        rule.waitForText("Inbox")
        click("Inbox"); click("Move"); click("(top level)")
        // The move is checked against the server rather than the screen, polling for up to 10
        // seconds until Inbox has no parent.
        rule.waitUntil(10_000) { serverFolders().single { it.name == "Inbox" }.parentId == null }
        // The first Delete is the row action and the second confirms it in the dialog.
        click("Inbox"); click("Delete"); click("Delete") // "Move contents up" is the default
        rule.waitForText("1 folder")
        // single() throws unless exactly one folder remains, which also confirms that the Inbox
        // deletion reached the server.
        val work = serverFolders().single()
        // The entry is created through the repository and not the UI, so the cascade delete below
        // has an entry to move to the trash.
        runBlocking { PasswordRepository().create(form("Payroll", work.id), app.key()) }
        click("Work"); click("Delete"); click("Delete everything inside"); click("Delete")
        rule.waitForText("No folders yet")
        // Deleting everything inside sends the folder's entries to the trash rather than erasing
        // them; the vault is new, so Payroll must be the only trashed entry.
        assertEquals(listOf("Payroll"), runBlocking { PasswordRepository().getTrash(app.key()) }.map { it.name })
    }

    /**
     * Stands in for the system document picker. The tap must start an ACTION_OPEN_DOCUMENT
     * activity for result, and the test answers it with a file URI to a temp file holding the
     * text. createTempFile takes name as its suffix, so the file keeps the .json, .csv or .txt
     * extension.
     */
    private fun pick(app: ActivityScenario<MainActivity>, name: String, text: String) {
        val file = File.createTempFile("import", name).apply { writeText(text) }
        rule.onNode(hasText("tap to pick", substring = true) or hasText(".json or .csv")).performClick()
        // Lets the click's work run, so the picker intent has been started before onActivity reads
        // it.
        rule.waitForIdle()
        app.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }
    /**
     * Matches a value shown beside its label in the import summary: the value node must have a
     * sibling carrying the label. The unmerged tree keeps the separate Text nodes that merging
     * would fold together.
     */
    private fun assertKv(label: String, value: String) =
        rule.onNode(hasText(value) and hasAnySibling(hasText(label)), useUnmergedTree = true).assertExists()
    private fun import(count: Int) {
        rule.onNodeWithText("Import").performScrollTo().performClick()
        // The message must show the exact count, so an import that creates fewer entries times out
        // here.
        rule.waitForText("Imported $count entries.")
    }

    /** A native JSON export and a CSV with a folder column are summarised, then imported. */
    @Test fun import() {
        val app = launchApp()
        rule.createVault()
        settings("Import")
        // Two entries and one nested folder path; the note has no folderPath and declares its type
        // as secure_note.
        pick(app, ".json", """{"format":"securevault","folders":[{"path":"Work/Email"}],"entries":[
            {"name":"Mailbox","username":"ann","password":"p1","folderPath":"Work/Email"},
            {"name":"Memo","entryType":"secure_note","notes":"n"}]}""")
        rule.waitForText("securevault")
        // The one path Work/Email counts as one folder path, although importing it yields two
        // folders.
        assertKv("ENTRIES TO CREATE", "2"); assertKv("FOLDER PATHS", "1")
        rule.onNodeWithText("Secure Note · 1", useUnmergedTree = true).assertExists()
        import(2)
        val all = serverFolders()
        val work = all.single { it.name == "Work" }
        val email = all.single { it.name == "Email" }
        // Importing the path creates both folders, with Email nested under Work.
        assertEquals(work.id, email.parentId)
        // The header has five columns: name, username, password and folder map to entry fields,
        // and pin becomes a custom field, as the COLUMNS MAPPED check expects. Forum has no
        // folder.
        pick(app, ".csv", "name,username,password,folder,pin\nBank,alice,pw1,Home,1234\nForum,bob,pw2,,\n")
        rule.waitForText("csv")
        assertKv("ENTRIES TO CREATE", "2"); assertKv("COLUMNS MAPPED", "4 recognized · 1 → custom")
        import(2)
        val entries = runBlocking { PasswordRepository().getAll(app.key()) }
        assertEquals(setOf("Mailbox", "Memo", "Bank", "Forum"), entries.map { it.name }.toSet())
        // Mailbox keeps the Email folder taken from its folderPath, not merely some folder named
        // Email.
        assertEquals(email.id, entries.single { it.name == "Mailbox" }.folderId)
        pick(app, ".txt", "just some words\nand more words")
        rule.waitForText("Unrecognized format", substring = true)
        // Back leaves the import screen and Vault returns to the entry list, where an imported
        // entry must show and open.
        click("Back"); click("Vault")
        rule.waitForText("Forum"); click("Mailbox")
        rule.waitForText("ann")
    }

    /** Created, viewed and copied events are listed newest first. */
    @Test fun activityLog() {
        val app = launchApp()
        rule.createVault()
        val key = app.key()
        // Creating the entry through the activity's own VaultViewModel makes the on-screen list
        // show it without a reload.
        app.onActivity { ViewModelProvider(it)[VaultViewModel::class.java].create(form("Mailbox"), key) }
        rule.waitForText("Mailbox"); click("Mailbox")
        // Polls the server's activity list for the given action. View and copy events are awaited
        // one by one, so they are stored in a fixed order before the log screen opens.
        val logged = { action: String -> runBlocking { RetrofitClient.api.listActivity() }.any { it.action == action } }
        rule.waitUntil(10_000) { logged("viewed") }
        // Clicks the first of the detail screen's Copy buttons.
        rule.onAllNodesWithContentDescription("Copy")[0].performClick()
        rule.waitUntil(10_000) { logged("copied") }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Activity").performClick()
        rule.waitForText("COPIED")
        // Reads the labels in on-screen order; since the log lists the newest first, the expected
        // order is copy, view, create. Rows with other labels are not matched.
        val shown = rule.onAllNodes(hasText("COPIED") or hasText("VIEWED") or hasText("CREATED"), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("COPIED", "VIEWED", "CREATED"), shown)
    }

    /** User bob accepts ann's pending share and revokes his share to cat. */
    @Test fun sharing() {
        launchApp()
        // The fixed address must match the share data the test server loads, where it is the
        // recipient of Team mail and the owner of Office WiFi. Registering the same address twice
        // on one server fails, so only one test per run can use it.
        rule.createVault("bob@example.test")
        rule.onNodeWithContentDescription("Sharing").performClick()
        rule.waitForText("Team mail")
        click("Accept")
        rule.waitForText("accepted")
        // Waiting until no Accept button remains confirms that the incoming list refreshed after
        // the state change.
        rule.waitUntil { rule.onAllNodesWithText("Accept").fetchSemanticsNodes().isEmpty() }
        click("Outgoing")
        rule.waitForText("Office WiFi")
        click("Revoke")
        rule.waitForText("revoked")
        // Likewise, no Revoke button may remain once the outgoing share is revoked.
        rule.waitUntil { rule.onAllNodesWithText("Revoke").fetchSemanticsNodes().isEmpty() }
    }
}
