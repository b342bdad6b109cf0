/*
 * Shows a long toast carrying the exception's message in the fragment's context.
 */
package com.velnevex.app.ui

import android.widget.Toast

// Network-error toast
// Displays "❌ 網絡錯誤：${e.message}" as Toast.LENGTH_LONG (1).
internal fun showNetworkErrorToast(fragment: RegisterFragment, e: Exception) {
    // requireContext throws if the fragment is detached, and a null message prints as "null".
    Toast.makeText(
        fragment.requireContext(),
        "❌ 網絡錯誤：${e.message}",
        Toast.LENGTH_LONG,
    ).show()
}
