/*
 * Advances onboarding through an index shared by reference, so it persists across calls: on the
 * last page it marks onboarding done, builds the Home shell and calls loadBootstrap; otherwise it
 * increments the index and shows that page.
 */
package org.ralderex.launcher

import kotlin.jvm.internal.Ref

internal class OnboardingNextAction(
    private val index: Ref.IntRef,
    private val pages: List<Pair<String, String>>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (index.element == pages.lastIndex) {
            activity.prefs.onboardingDone = true
            activity.buildShell(MainActivity.Page.Home)
            activity.loadBootstrap()
        } else {
            index.element += 1
            MainActivity.showOnboardingPage(activity, pages, index)
        }
    }
}
