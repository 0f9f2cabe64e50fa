/*
 * Publishes release 10 with the built APK on the stub before each test, so the app's update gate
 * requires the update. Each test sets up Robolectric's package manager with the installed app's
 * signing certificate and the signature reported for the downloaded file, then taps download. The
 * expected outcomes are an install intent through the file provider, a refusal when the
 * certificates differ, or a checksum error that leaves no file behind.
 */
package net.selvaro.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** A newer version_code on the stub: the gate holds the app until the update is installed. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    companion object {
        @ClassRule @JvmField val server = StubRule()
        /** The resource APK that the build makes with aapt for net.selvaro.app at versionCode 10. */
        val UPDATE_APK: ByteArray = File("target/update-10.apk").readBytes()
    }

    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh { publishRelease(10, "1.1", UPDATE_APK) }).around(rule)

    /**
     * The file the download is expected to write, in the app's external Downloads directory and
     * named after version 10.
     */
    private val target get() = File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "selvaro-10.apk")

    /**
     * Builds package info for the app at version 10 with one signature, setting it through the
     * SigningInfo shadow.
     */
    private fun signedBy(certificate: String) = PackageInfo().apply {
        packageName = "net.selvaro.app"
        longVersionCode = 10
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
        }
    }

    private fun download() {
        rule.waitForText("Требуется обновление")
        rule.waitForText("Доступна версия 1.1", substring = true)
        rule.tapText("Скачать обновление")
    }

    @Test fun requiredUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        val packageManager = shadowOf(rule.activity.packageManager)
        packageManager.getInternalMutablePackageInfo("net.selvaro.app").signingInfo = signedBy("0a0b0c").signingInfo
        // Registered under the canonical path of the expected download, with the same certificate
        // as the installed app.
        packageManager.setPackageArchiveInfo(target.canonicalPath, signedBy("0a0b0c"))
        packageManager.setCanRequestPackageInstalls(true)
        download()
        // The installer is launched only after the download finishes, so the test polls for it.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("net.selvaro.app.fileprovider", install.data!!.authority)
        // The file on disk has exactly the size of the published APK.
        assertEquals(UPDATE_APK.size.toLong(), target.length())
    }

    @Test fun anApkSignedByAnotherCertificateIsRefused() {
        val packageManager = shadowOf(rule.activity.packageManager)
        packageManager.getInternalMutablePackageInfo("net.selvaro.app").signingInfo = signedBy("0a0b0c").signingInfo
        // Different certificates on the installed app and the downloaded file must stop the
        // update.
        packageManager.setPackageArchiveInfo(target.canonicalPath, signedBy("ffee"))
        download()
        rule.waitForText("APK подписан другим сертификатом и не может обновить selvaro.")
    }

    @Test fun aChecksumMismatchEndsInTheGateErrorAndLeavesNoFile() {
        // Serves a copy with its last byte changed by one, so the size stays the same while the
        // checksum differs.
        server.stub.apkOverride = UPDATE_APK.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        download()
        rule.waitForText("Контрольная сумма APK не совпала.")
        assertFalse(target.exists())
        // Neither the final file nor its .part file may remain.
        assertFalse(File(target.parentFile, "selvaro-10.apk.part").exists())
    }
}
