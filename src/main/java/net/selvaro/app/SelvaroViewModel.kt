package net.selvaro.app

/**
 * Strictly greater: an equal version code never forces an update.
 */
fun requiresMandatoryUpdate(latestVersionCode: Long, currentVersionCode: Long): Boolean = latestVersionCode > currentVersionCode
