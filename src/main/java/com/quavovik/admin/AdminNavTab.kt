/*
 * Six navigation tabs in declaration order, each paired with its label text.
 */
package com.quavovik.admin

enum class AdminNavTab(val label: String) {
    OVERVIEW("Operations"),
    ACCOUNTS("Accounts"),
    FOOTBALL("Football"),
    AUDIT("Audit"),
    SUPPORT("Support"),
    SETTINGS("Settings")
}
