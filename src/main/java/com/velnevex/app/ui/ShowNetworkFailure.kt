/*
 * Shows a long toast labelling the exception message as a network error.
 */
package com.velnevex.app.ui

import android.widget.Toast

private fun RegisterFragment.showNetworkFailure(e: Exception) {
        Toast.makeText(requireContext(), "❌ 網絡錯誤：${e.message}", Toast.LENGTH_LONG).show()
}
