package com.velnevex.app.ui

import android.widget.Toast

// SMS-failure toast
// Displays "❌ <msg>" as Toast.LENGTH_LONG (1).
internal fun showSmsFailureToast(fragment: RegisterFragment, msg: String) {
    // requireContext throws when the fragment is detached, so call only while attached.
    Toast.makeText(fragment.requireContext(), "❌ $msg", Toast.LENGTH_LONG).show()
}
