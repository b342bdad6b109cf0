/*
 * Fetches every members document whose nickname field equals the given value, suspending until
 * Firestore answers.
 */
package com.velnevex.app.ui

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

private suspend fun RegisterFragment.queryNicknameSnapshot(nickname: String): QuerySnapshot = db.collection("members")
    .whereEqualTo("nickname", nickname)
    .get()
    .await()
