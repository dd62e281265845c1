/*
 * Navigation destinations; only Detail carries data, the id of the recording it shows.
 */
package com.pelradex

sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object Folders : Screen
    data object Search : Screen
    data object Settings : Screen
    data class Detail(val recordingId: String) : Screen
    data object Recording : Screen
}
