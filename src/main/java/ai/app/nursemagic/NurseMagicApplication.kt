/*
 * Creates the Branch SDK instance once, when the process starts and before any activity runs.
 */
package ai.app.nursemagic

import android.app.Application

import io.branch.referral.Branch

class NurseMagicApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Branch.sessionBuilder in MainActivity.onStart needs the instance
        Branch.getAutoInstance(this)
    }
}
