/*
 * Renders the profile editor's small composable pieces in one tree. It checks that each shows its
 * string resource, as visible text or as a content description. The JSON punctuation pieces must
 * show their literal characters.
 */
package io.nekohasekai.sfa.compose.screen.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import io.nekohasekai.sfa.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditProfileContentPiecesTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun piecesRenderWithTheirStrings() {
        val context = RuntimeEnvironment.getApplication()
        compose.setContent {
            // stringResource reads resources through LocalContext, whose default throws, so the
            // test provides the application context.
            CompositionLocalProvider(LocalContext provides context) {
                MaterialTheme {
                    Column {
                        backIcon()
                        searchText()
                        searchPlaceholderText()
                        searchIcon()
                        clearIcon()
                        previousIcon()
                        nextIcon()
                        dismissIcon()
                        unsavedChangesText()
                        unsavedChangesMessageText()
                        Row {
                            menuFormatIcon()
                            quoteText()
                            colonText()
                            commaText()
                            openBraceText()
                            closeBraceText()
                            openBracketText()
                            closeBracketText()
                            discardText()
                            cancelText()
                        }
                    }
                }
            }
        }
        // Icons carry no text, so they are found by content description.
        listOf(R.string.content_description_back, R.string.clear, R.string.previous, R.string.next, R.string.dismiss)
            .forEach { compose.onNodeWithContentDescription(context.getString(it)).assertExists() }
        listOf(
            R.string.search, R.string.search_placeholder, R.string.menu_format, R.string.unsaved_changes,
            R.string.unsaved_changes_message, R.string.discard, R.string.cancel
        ).forEach { compose.onNodeWithText(context.getString(it)).assertExists() }
        // Punctuation pieces render literal characters, matched as exact text.
        listOf("\"", ":", ",", "{", "}", "[", "]").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
