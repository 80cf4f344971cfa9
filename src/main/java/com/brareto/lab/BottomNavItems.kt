/*
 * Holds the icon and label lambdas for five navigation entries as properties of one object, so
 * each lambda is created once and the same instance is reused on every recomposition. Each icon's
 * content description repeats its label text, so accessibility services read the words that are
 * shown. All labels use a 10sp semibold single-line style. Three icons take a BoxScope receiver
 * and two are plain composable lambdas, so each must go to a slot of the matching type.
 */
package com.brareto.lab

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Biotech
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Icon and label lambdas shared by the navigation items in MainActivity.
internal object BottomNavItems {
    /**
     * The BoxScope receiver means this only fits slots whose content runs inside a Box, so it
     * cannot be swapped with the projects or manage icons.
     */
    val elnIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Rounded.Biotech, contentDescription = "ELN")
    }

    /**
     * Only this label sets an ellipsis; the other labels use the Text default, which cuts overlong
     * text off at one line with no marker.
     */
    val elnLabel: @Composable () -> Unit = {
        Text(
            "ELN",
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    val projectsIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.AccountTree, contentDescription = "D\u1ef1 \u00e1n")
    }

    val projectsLabel: @Composable () -> Unit = {
        Text(
            "D\u1ef1 \u00e1n",
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }

    val messagesIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Rounded.Forum, contentDescription = "Tin nh\u1eafn")
    }

    val messagesLabel: @Composable () -> Unit = {
        Text(
            "Tin nh\u1eafn",
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }

    val manageIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DashboardCustomize, contentDescription = "Qu\u1ea3n l\u00fd")
    }

    val manageLabel: @Composable () -> Unit = {
        Text(
            "Qu\u1ea3n l\u00fd",
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }

    val notificationsIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Rounded.NotificationsActive, contentDescription = "Th\u00f4ng b\u00e1o")
    }

    val notificationsLabel: @Composable () -> Unit = {
        Text(
            "Th\u00f4ng b\u00e1o",
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
