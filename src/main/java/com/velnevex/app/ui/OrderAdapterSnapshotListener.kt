/*
 * Forwards each Firestore query snapshot event to OrderAdapter.onOrderSnapshot, together with
 * everything captured at construction.
 */
package com.velnevex.app.ui

import androidx.recyclerview.widget.RecyclerView
import com.velnevex.app.data.Order
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class OrderAdapterSnapshotListener(
    private val list: List<*>,
    private val recyclerView: RecyclerView,
    private val adapter: OrderAdapter,
    private val currentUserId: String,
    private val fs: FirebaseFirestore,
    private val order: Order
) : EventListener<QuerySnapshot> {
    override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // Both value and e arrive nullable and are passed through unchecked, so the handler must
        // cope with either being null.
        OrderAdapter.onOrderSnapshot(list, recyclerView, adapter, currentUserId, fs, order, value, e)
    }
}
