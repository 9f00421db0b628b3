package com.bumptech.glide

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.pribelio.glide.GlideAPPModule
import com.pribelio.glide.GlideRequestBuilder
import com.pribelio.glide.GlideRequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Glide finds the app's module by the generated class: its managers and builders are the app's typed ones, with its options. */
@RunWith(RobolectricTestRunner::class)
class AppGlideModuleTest {
    @Test fun glideTakesTheAppModule() {
        val manager = Glide.with(RuntimeEnvironment.getApplication())
        assertTrue(manager is GlideRequestManager)
        assertTrue(manager.load("a.png") is GlideRequestBuilder)
        // The manager's defaults must equal what the module builds, and those defaults prefer
        // ARGB_8888 decoding.
        assertEquals(GlideAPPModule.createOptions(), manager.defaultRequestOptions)
        assertEquals(DecodeFormat.PREFER_ARGB_8888, manager.defaultRequestOptions.options.get(Downsampler.DECODE_FORMAT))
    }
}
