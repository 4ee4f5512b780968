package com.jalralor.showcase.utils

import android.content.Context

/**
 * Records the app version whose show database is installed.
 */
fun setInstalledVersion(context: Context, version: Int) {
    context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
        .edit().putInt("installed_version", version).apply()
}
