/*
 * Holds reusable Compose content lambdas (icons, labels and single punctuation glyphs), each
 * stored once in a top-level value so callers hand over the same lambda instance on every
 * recomposition instead of building a new one. Lambdas without a receiver fit plain slots such as
 * navigation icons, placeholders or dialog titles. The RowScope ones match the content slot type
 * of Material3 buttons, which lays children out in a row. Translated labels are read with
 * stringResource during composition, so they follow the current locale and configuration.
 */
package io.nekohasekai.sfa.compose.screen.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.nekohasekai.sfa.R

/**
 * The auto-mirrored arrow flips horizontally in right-to-left layouts, and the content description
 * gives accessibility services a label for an otherwise text-less control.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.content_description_back),
    )
}

@JvmField
internal val searchText: @Composable () -> Unit = {
    Text(stringResource(R.string.search))
}

@JvmField
internal val searchPlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.search_placeholder))
}

/**
 * A null content description marks the icon as decorative, so screen readers skip it;
 * onSurfaceVariant gives it a muted tint.
 */
@JvmField
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Sized to 18dp, smaller than the 24dp Icon uses when no size is given.
 */
@JvmField
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.clear),
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Previous and next share the primary tint so the pair reads as one control group.
 */
@JvmField
internal val previousIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ArrowUpward,
        contentDescription = stringResource(R.string.previous),
        tint = MaterialTheme.colorScheme.primary,
    )
}

@JvmField
internal val nextIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ArrowDownward,
        contentDescription = stringResource(R.string.next),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * onErrorContainer is the color role meant for content drawn on an errorContainer background; the
 * icon is sized to 20dp.
 */
@JvmField
internal val dismissIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.dismiss),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onErrorContainer,
    )
}

/**
 * Icon, a 4dp gap and the label sit side by side in the RowScope. The icon has no description
 * because the label beside it already names the action.
 */
@JvmField
internal val menuFormatIcon: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Code,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.width(4.dp))
    Text(
        stringResource(R.string.menu_format),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The punctuation glyphs below repeat the same primary, bold, titleMedium styling one by one, so a
 * style change must be made in every one of them to keep them matching.
 */
@JvmField
internal val quoteText: @Composable RowScope.() -> Unit = {
    Text(
        "\"",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@JvmField
internal val colonText: @Composable RowScope.() -> Unit = {
    Text(
        ":",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@JvmField
internal val commaText: @Composable RowScope.() -> Unit = {
    Text(
        ",",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@JvmField
internal val openBraceText: @Composable RowScope.() -> Unit = {
    Text(
        "{",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@JvmField
internal val closeBraceText: @Composable RowScope.() -> Unit = {
    Text(
        "}",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@JvmField
internal val openBracketText: @Composable RowScope.() -> Unit = {
    Text(
        "[",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@JvmField
internal val closeBracketText: @Composable RowScope.() -> Unit = {
    Text(
        "]",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Title and body text for a prompt about unsaved changes, both with default styling.
 */
@JvmField
internal val unsavedChangesText: @Composable () -> Unit = {
    Text(stringResource(R.string.unsaved_changes))
}

@JvmField
internal val unsavedChangesMessageText: @Composable () -> Unit = {
    Text(stringResource(R.string.unsaved_changes_message))
}

/**
 * The error color sets this label apart from cancelText.
 */
@JvmField
internal val discardText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.discard),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * No color is set, so the text inherits the content color supplied by the enclosing button.
 */
@JvmField
internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
