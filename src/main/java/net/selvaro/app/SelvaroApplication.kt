/*
 * Application subclass that builds the repository once, when the process starts.
 */
package net.selvaro.app

import android.app.Application

import net.selvaro.app.data.SelvaroRepository
import net.selvaro.app.data.SecureTokenStore

class SelvaroApplication : Application() {
    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: SelvaroRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // The base comes from the selvaro.api.base system property, or the given default when that
        // property is unset.
        repository = SelvaroRepository.create(
            System.getProperty("selvaro.api.base", "https://app.example/api/v1/"),
            SecureTokenStore(this)
        )
    }
}
