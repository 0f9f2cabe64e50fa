// Replacement (stand-in) of the app's API server for local runs and tests: starts the stub by hand and keeps
// it running until the process is killed.
package net.selvaro.stub

fun main() {
    val stub = SelvaroStub().start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
    println("Selvaro stub API: ${stub.apiBaseUrl}")
    println("APK (HTTPS): ${stub.apkUrl}")
    println("Trust store (password ${SelvaroStub.TRUST_STORE_PASSWORD}): ${stub.trustStoreFile().absolutePath}")
    Thread.currentThread().join()
}
