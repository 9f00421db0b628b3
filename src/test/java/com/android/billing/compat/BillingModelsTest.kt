/*
 * Checks the billing models. PriceFormatter turns a store price into a per-month text, falling
 * back to the currency code when the store text does not match the micros. DiscountProduct goes
 * through a Parcel and is ordered, RecordDiscountCount goes through Java serialization, and
 * NoticeSettings keeps its defaults and stored values.
 */
package com.android.billing.compat

import android.os.Parcel
import com.android.absbase.AppContext
import com.android.billing.compat.notice.mode.DiscountProduct
import com.android.billing.compat.notice.mode.RecordDiscountCount
import com.android.billing.compat.price.PriceFormatter
import com.selnedor.settings.NoticeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class BillingModelsTest {

    @Test fun priceFormatterKeepsTheStoreTextWhenItMatchesTheMicros() {
        // formatPrice divides the micros by the months: 12_000_000 / 6 = 2.00. The store text
        // $12.00 matches 12.00, so its $ prefix is kept.
        assertEquals("$2.00", PriceFormatter.formatPrice("$12.00", 6, 12_000_000, "USD", 2))
        assertEquals("US$10.00", PriceFormatter.formatPrice("US$120.00", 12, 120_000_000, "USD", 2))
        // the saving of a yearly price against 12 monthly ones
        assertEquals("$24.00", PriceFormatter.formatPrice("$96.00", 12, 96_000_000, "USD", 2, 10f))
    }

    @Test fun priceFormatterFallsBackToTheCurrencyCode() {
        // €31,00 does not match 30_000_000, so the currency code replaces the store symbol: 30 /
        // 12 = 2.50, written EUR2.50.
        assertEquals("EUR2.50", PriceFormatter.formatPrice("€31,00", 12, 30_000_000, "EUR", 2))
        // Text with no price falls back too, and a digit count of 1 gives one decimal, USD1.0.
        assertEquals("USD1.0", PriceFormatter.formatPrice("free", 12, 12_000_000, "USD", 1))
        // 12 × 5 = 60, and 60 − 54 gives the saving, 6.00.
        assertEquals("USD6.00", PriceFormatter.formatPrice("n/a", 12, 54_000_000, "USD", 2, 5f))
    }

    @Test fun discountProductsTravelInAParcelAndSortByPriority() {
        val low = DiscountProduct("a", "p", "t", "d", 2, 100L)
        val high = DiscountProduct("b", "p", "t2", "d2", 5, 200L)
        val parcel = Parcel.obtain()
        high.writeToParcel(parcel, 0)
        // Reading must start from the beginning of the parcel, where the data was written.
        parcel.setDataPosition(0)
        val copy = DiscountProduct.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(listOf("b", "p", "t2", "d2", 200L), listOf(copy.productId, copy.parentId, copy.discountTitle, copy.discountDescript, copy.duration))
        // The fifth argument orders the list: b, with 5, sorts before a, with 2. This shows the
        // copy kept that value through the parcel.
        assertEquals(listOf("b", "a"), listOf(low, copy).sorted().map { it.productId })
    }

    @Test fun discountCountsSurviveSerialization() {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(RecordDiscountCount("x", 1, 2, 3L, 4L)) } }
        val back = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() } as RecordDiscountCount
        assertEquals(listOf("x", 1, 2, 3L, 4L), listOf(back.productId, back.currentDiscountNumber, back.nextDiscountNumber, back.lastCheckTime, back.delayTime))
    }

    @Test fun noticeSettingsKeepTheirValuesWithDefaults() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val settings = NoticeSettings.INSTANCE
        // Fresh defaults: off, never shown, 7 shows and a one-day interval.
        assertFalse(settings.enabled)
        assertEquals(0L, settings.lastShownTime)
        assertEquals(7, settings.showCount)
        assertEquals(86_400_000L, settings.interval)
        settings.enabled = true
        settings.lastShownTime = 1234L
        assertTrue(settings.enabled)
        assertEquals(1234L, settings.lastShownTime)
    }
}
