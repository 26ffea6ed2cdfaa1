/*
 * Ends onboarding at once: marks it done, builds the Home shell, then calls loadBootstrap.
 */
package org.ralderex.launcher

internal class OnboardingSkipAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.prefs.onboardingDone = true
        activity.buildShell(MainActivity.Page.Home)
        activity.loadBootstrap()
    }
}
