/*
 * STAND-IN for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not
 * served here. Accounts are kept in memory by email and password, one set per app process; only
 * the members this app calls exist. Failures carry messages worded so that the app's own checks
 * ("already in use", "password", "no user record") take their branches.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import java.util.WeakHashMap

class FirebaseAuth private constructor() {
    private val passwords = HashMap<String, String>()
    private val uids = HashMap<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Unlike Firebase Authentication, this stub checks neither the email format nor the
     * six-character minimum password length. Its failures are plain Exceptions rather than
     * FirebaseAuth exception subclasses, so only their messages tell the cases apart.
     */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (passwords.containsKey(email)) {
            return Tasks.forException(Exception("The email address is already in use by another account."))
        }
        passwords[email] = password
        uids[email] = newUid()
        return signIn(email)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = when (passwords[email]) {
        null -> Tasks.forException(Exception("There is no user record corresponding to this identifier."))
        password -> signIn(email)
        else -> Tasks.forException(Exception(WRONG_PASSWORD))
    }

    @Synchronized
    fun signInAnonymously(): Task<AuthResult> {
        currentUser = FirebaseUser(this, newUid(), null)
        return Tasks.forResult(object : AuthResult {})
    }

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    private fun signIn(email: String): Task<AuthResult> {
        currentUser = FirebaseUser(this, uids.getValue(email), email)
        return Tasks.forResult(object : AuthResult {})
    }

    @Synchronized
    internal fun check(email: String?, password: String) = email != null && passwords[email] == password

    @Synchronized
    internal fun setPassword(email: String?, password: String) {
        if (email != null) passwords[email] = password
    }

    @Synchronized
    internal fun remove(user: FirebaseUser) {
        user.email?.let { passwords.remove(it); uids.remove(it) }
        if (currentUser?.uid == user.uid) currentUser = null
    }

    companion object {
        internal const val WRONG_PASSWORD = "The password is invalid or the user does not have a password."
        private val instances = WeakHashMap<Any, FirebaseAuth>()

        /** One set of accounts per app process, that is per Application object. */
        @JvmStatic
        fun getInstance(): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(FirebaseFirestore.currentApplication()) { FirebaseAuth() }
        }

        private fun newUid() = UUID.randomUUID().toString().replace("-", "").substring(0, 28)
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {
    /**
     * This always succeeds here, whereas Firebase Authentication can refuse it with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is not recent enough.
     */
    fun updatePassword(password: String): Task<Void> {
        auth.setPassword(email, password)
        return Tasks.forResult(null)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> =
        if (credential.email == email && auth.check(email, credential.password)) Tasks.forResult(null)
        else Tasks.forException(Exception(FirebaseAuth.WRONG_PASSWORD))

    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }
}

interface AuthResult

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}
