/*
 * Reads one document, keyed by user id, from the Firestore members collection, suspending until
 * the fetch task finishes.
 */
package com.velnevex.app.ui

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun fetchMemberDocument(userId: String): DocumentSnapshot =
    FirebaseFirestore.getInstance().collection("members").document(userId).get().await()
