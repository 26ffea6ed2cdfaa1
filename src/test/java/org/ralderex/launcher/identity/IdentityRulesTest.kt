/*
 * Tests player-name normalisation and the installation id that DeviceIdentity keeps in the
 * "device_identity" preferences file.
 */
package org.ralderex.launcher.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.util.PlayerNameNormalizer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdentityRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun namesAreTrimmedAndWhitespaceRunsJoinedByOneUnderscore() {
        // Outer whitespace is dropped, and each inner run of spaces, tabs or newlines becomes one
        // underscore.
        assertEquals("Ali_Reza_x", PlayerNameNormalizer.normalize(" Ali \t Reza  x\n"))
    }

    @Test
    fun installationIdIsRandomStablePrefixedAndReplacesABlankOne() {
        // A stored id that is only blank must be treated as missing and replaced.
        app.getSharedPreferences("device_identity", 0).edit().putString("installation_id", " ").commit()
        val id = DeviceIdentity(app).installationId()
        // The id is "pm-" plus 43 characters of the URL-safe Base64 alphabet, which is the
        // unpadded length of 32 bytes.
        assertTrue(id, Regex("pm-[A-Za-z0-9_-]{43}").matches(id))
        // A second instance reads back the stored id.
        assertEquals(id, DeviceIdentity(app).installationId())
        app.getSharedPreferences("device_identity", 0).edit().clear().commit()
        // Once the preferences are cleared, a new random id is made.
        assertNotEquals(id, DeviceIdentity(app).installationId())
    }
}
