/*
 * Checks the generated view binding for the media-link item. Inflating it exposes all seven views,
 * each with its layout id and each a direct child of root. Calling bind on a root that lacks one
 * of them throws an error naming that id.
 */
package com.misavel.stealthbrowse.databinding

import android.view.LayoutInflater
import com.misavel.stealthbrowse.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemMediaLinkBindingTest {

    /**
     * No parent is passed, so root is the inflated layout itself.
     */
    private fun inflate() = ItemMediaLinkBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))

    @Test
    fun inflateBindsAllSevenViewsOfTheLayout() {
        val binding = inflate()
        with(binding) {
            assertEquals(
                listOf(
                    R.id.copyLinkButton, R.id.linkFavicon, R.id.linkFaviconLetter, R.id.linkHost,
                    R.id.linkTitle, R.id.linkUrl, R.id.openLinkButton
                ),
                listOf(copyLinkButton, linkFavicon, linkFaviconLetter, linkHost, linkTitle, linkUrl, openLinkButton)
                    .map { it.id }
            )
            listOf(copyLinkButton, linkFavicon, linkFaviconLetter, linkHost, linkTitle, linkUrl, openLinkButton)
                .forEach { assertEquals(root, it.parent) }
        }
    }

    @Test
    fun bindOnAViewLackingOneNamesItsId() {
        val binding = inflate()
        binding.root.removeView(binding.linkHost)
        // bind looks up each required view and throws NullPointerException carrying the full
        // resource name of the view it cannot find.
        val error = assertThrows(NullPointerException::class.java) { ItemMediaLinkBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.misavel.stealthbrowse:id/linkHost", error.message)
    }
}
