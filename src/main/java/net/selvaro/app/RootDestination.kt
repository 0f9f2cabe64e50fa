/*
 * Defines the closed set of top-level destinations, each pairing a navigation route string with a
 * user-facing label and a Material icon from the default icon set.
 */
package net.selvaro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed and each case is a data object, a when over RootDestination can
 * cover all five cases without an else branch.
 */
sealed class RootDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    data object News : RootDestination("news", "Новости", Icons.Default.Newspaper)
    data object Profile : RootDestination("profile", "Профиль", Icons.Default.Person)
    data object People : RootDestination("people", "Поиск", Icons.Default.Search)
    data object Ai : RootDestination("ai", "AI", Icons.Default.AutoAwesome)
    data object Currency : RootDestination("currency", "Валюта", Icons.Default.AccountBalanceWallet)
}
