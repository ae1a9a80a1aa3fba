// Stand-in for Huawei's install referrer listener, which no registry here serves: Branch's
// StoreReferrerUtils names it, and the JVM's verifier loads it at every session start.
package com.huawei.hms.ads.installreferrer.api

/**
 * Empty, unlike Huawei's interface, which declares callbacks.
 */
interface InstallReferrerStateListener
