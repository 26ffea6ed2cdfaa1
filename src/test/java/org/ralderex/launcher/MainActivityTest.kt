package org.ralderex.launcher

import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.network.AppBackendClient
import org.ralderex.launcher.network.ServerConfig
import org.ralderex.launcher.stubs.GameServerStandIn
import org.ralderex.launcher.ui.GamingTheme
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: GameServerStandIn

    @Before fun start() { server = GameServerStandIn().start() }
    /**
     * Background work is settled before the server closes, so no late request or post spills into
     * the next test.
     */
    @After fun stop() { settleBackgroundWork(); server.close() }

    private fun View.field(hint: String) = allViews().filterIsInstance<EditText>().first { it.hint == hint }

    /** Opens Support and fills the composer with [subject] and one message. */
    private fun composeTicket(subject: String): MainActivity {
        val activity = launch()
        activity.screen.tap("پشتیبانی")
        activity.screen.field("موضوع").setText(subject)
        activity.screen.field("توضیح مشکل").setText("صدا قطع می\u200cشود")
        return activity
    }

    @Test
    fun onboardingNextToTheEndLandsOnHomeWithTheServersConfig() {
        val activity = launch(onboarded = false)
        activity.screen.tap("بعدی")
        activity.screen.tap("بعدی")
        activity.screen.tap("شروع")
        activity.awaitHealth()
        // Finishing onboarding must have loaded the config from the server, shown by its voice
        // port.
        assertEquals(server.voicePort, ServerConfig.voicePort)
        assertEquals("RaldeRex", ServerConfig.serverName)
        assertTrue(activity.prefs.onboardingDone)
        assertTrue(activity.screen.texts().any { it.contains("سرور آنلاین است") })
    }

    @Test
    fun skipLandsOnHomeWithHealthAndMaintenanceAndIsNotShownAgain() {
        // A ticket from another device is opened before launch, so the open ticket count below
        // reads 1.
        AppBackendClient().openTicket("other-device", "", "lag", "slow")
        server.setMaintenance("ارتقای سرور")
        val activity = launch(onboarded = false)
        activity.screen.tap("رد کردن")
        activity.awaitHealth()
        assertTrue(activity.screen.texts().contains(
            "آنلاین: 0 · بی\u200cصدا: 0 · در حال صحبت: 0 · تیکت\u200cهای باز: 1\nتعمیرات: ارتقای سرور"))
        // This is built without launch(), so the onboarding flag left by the skip decides what
        // shows.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(again.screen.texts().contains("رد کردن"))
        assertTrue(again.screen.texts().contains("وضعیت سرور"))
    }

    @Test
    fun savedNameIsNormalizedAndShownInTheDialog() {
        val activity = launch()
        activity.screen.tap("تنظیمات")
        // Spaces at the ends are trimmed and the inner run becomes one underscore, giving
        // "Ali_Reza".
        activity.screen.field("نام داخل بازی").setText("  Ali   Reza ")
        activity.screen.tap("ذخیرهٔ نام")
        assertEquals("Ali_Reza", activity.prefs.minecraftName)
        assertTrue(openDialog()!!.texts().contains("نام داخل بازی به Ali_Reza تغییر کرد."))
    }

    @Test
    fun darkModeSwitchRebuildsTheShellInLightColours() {
        val activity = launch()
        activity.screen.tap("تنظیمات")
        // Dark mode starts on, so this tap turns it off and the shell is rebuilt with the light
        // background.
        activity.screen.tap("حالت تیره")
        val shell = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(GamingTheme.backgroundFor(false), (shell.background as ColorDrawable).color)
        assertFalse(activity.prefs.darkMode)
    }

    @Test
    fun notificationIsPostedOnceAndTheIdMovesEvenWhenOff() {
        server.addNotification("رویداد", "امشب ساعت ۹")
        val activity = launch()
        val notifier = activity.getSystemService(NotificationManager::class.java)
        val manager = shadowOf(notifier)
        waitUntil { manager.size() == 1 }
        // The first notification from the server is posted under id 1.
        assertEquals("رویداد", shadowOf(manager.getNotification(1)).contentTitle)
        // Clearing the first one shows whether a reload posts it again.
        notifier.cancelAll()
        server.addNotification("دوم", "")
        activity.loadBootstrap()
        waitUntil { activity.prefs.lastNotificationId == 2L }
        // Only id 2 is active, so notification 1 was not posted a second time.
        assertEquals(listOf(2), manager.activeNotifications.map { it.id })
        // With notifications off, the last seen id still moves to 3 but nothing is posted.
        activity.prefs.notifications = false
        server.addNotification("سوم", "")
        activity.loadBootstrap()
        waitUntil { activity.prefs.lastNotificationId == 3L }
        assertNull(manager.getNotification(3))
    }

    @Test
    fun homeShowsOfflineWhenTheServerIsDown() {
        // The server is closed before launch. The longer 15 s wait leaves room for the failing
        // requests.
        server.close()
        val activity = launch()
        waitUntil(15_000) { activity.screen.texts().contains("آفلاین") }
    }

    @Test
    fun ticketIsSentListedWithPriorityOpenedAndAnswered() {
        val activity = composeTicket("اتصال صدا")
        // Index 2 is the priority the row below shows as "urgent".
        activity.screen.allViews().filterIsInstance<Spinner>().single().setSelection(2)
        activity.screen.tap("ارسال تیکت")
        waitUntil { openDialog()?.texts()?.contains("تیکت ثبت شد") == true }
        openDialog()!!.tap("باشه")
        // A row reads "#id · subject · status · priority".
        val row = "#1 · اتصال صدا · open · urgent"
        waitUntil { activity.screen.texts().contains(row) }
        activity.screen.tap(row)
        waitUntil { openDialog()?.texts()?.contains("شما: صدا قطع می\u200cشود") == true }
        // The staff reply lands on the server before the player's reply, so the thread shows three
        // messages in that order.
        server.staffReply(1, "بررسی می\u200cکنیم")
        openDialog()!!.field("پاسخ تو").setText("ممنون")
        openDialog()!!.tap("ارسال پاسخ")
        waitUntil { openDialog()!!.texts().contains("شما: ممنون") }
        // Message lines are told from other texts by their ": " separator.
        val lines = openDialog()!!.allViews().filterIsInstance<TextView>().filter { it.text.contains(": ") }
        assertEquals(listOf("شما: صدا قطع می\u200cشود", "پشتیبانی: بررسی می\u200cکنیم", "شما: ممنون"), lines.map { it.text.toString() })
        // Staff lines take the success colour and the player's lines do not.
        assertEquals(GamingTheme.success, lines[1].currentTextColor)
        assertTrue(lines[0].currentTextColor != GamingTheme.success)
    }

    @Test
    fun ticketWithBlankSubjectIsRefusedBeforeAnyRequest() {
        val activity = composeTicket("   ")
        activity.screen.tap("ارسال تیکت")
        assertTrue(openDialog()!!.texts().contains("تیکت ناقص است"))
        openDialog()!!.tap("باشه")
        waitUntil { activity.screen.texts().contains("هنوز تیکتی نفرستاده\u200cای.") }
        // A blank subject is refused on the device, so no ticket request reaches the server.
        assertFalse(server.requests.contains("POST /v1/tickets"))
    }
}
