/*
 * Lists the four screens that the activity's navigation can switch between.
 */
package com.sollafen.ganadera.ui

enum class AppDestination {
    SPLASH,
    LOGIN,
    MAIN,
    SETTINGS
}
