// Stand-in for Firebase Installations (needs Google Play services, which these machines lack):
// the installation id is a random id made on first use and kept for the process.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    private val installationId by lazy { UUID.randomUUID().toString() }

    /**
     * Already complete here, unlike Firebase, whose task may finish later.
     */
    val id: Task<String>
        get() = Tasks.forResult(installationId)

    companion object {
        private val shared by lazy { FirebaseInstallations() }
        fun getInstance() = shared
    }
}
