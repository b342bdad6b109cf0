/*
 * Shows the given message in a long toast after a cross mark.
 */
package com.velnevex.app.ui

import android.widget.Toast

private fun RegisterFragment.showSmsCodeFailure(msg: String) {
        Toast.makeText(requireContext(), "❌ $msg", Toast.LENGTH_LONG).show()
}
