/*
 * Runs the same nickname equality query on the members collection, suspending until the snapshot
 * arrives.
 */
package com.velnevex.app.ui

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

private suspend fun RegisterFragment.queryNicknameSnapshotAgain(nickname: String): QuerySnapshot = db.collection("members")
            .whereEqualTo("nickname", nickname)
            .get()
            .await()
