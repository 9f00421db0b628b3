/*
 * Turns a store price into a per-period amount string, reusing the original display text when it
 * agrees with the micro-unit amount. formatPrice extracts the numeric span of price. If that
 * number times one million equals priceAmountMicros, it writes the computed amount back into the
 * same span, keeping the surrounding symbol and spacing. Every other outcome, including an
 * exception, yields the currency code followed by the amount.
 */
package com.android.billing.compat.price

import java.util.regex.Pattern
import kotlin.math.abs

object PriceFormatter {
    @JvmOverloads
    fun formatPrice(
        price: String,
        duration: Int,
        priceAmountMicros: Long,
        price_currency_code: String,
        numberDigital: Int,
        savePrice: Float? = null
    ): String {
        return try {
            // The match is greedy from the first digit to the last one, so "US$ 1,234.56 /yr"
            // yields "1,234.56".
            val matcher = Pattern.compile("(\\d.*\\d)").matcher(price)
            if (matcher.find()) {
                val extractedPriceText = matcher.group(1)
                // Drops separators such as commas so the text can parse as a float; text with two
                // dots then fails to parse and takes the code-prefixed path.
                val replacedAllNonNumber =
                    Pattern.compile("[^\\d.]").matcher(extractedPriceText!!)
                        .replaceAll("")
                val extractedPriceMicros = replacedAllNonNumber.toFloatOrNull()
                if (extractedPriceMicros != null) {
                    // Checks the displayed text against the micro amount. For example, "$12.00"
                    // gives 12000000, and with priceAmountMicros 12000000, duration 12 and two
                    // digits the result is "$1.00".
                    if ((extractedPriceMicros * 1000000).toLong() == priceAmountMicros) {
                        if (savePrice != null) {
                            // With savePrice, the value is the absolute gap between savePrice over
                            // duration periods and the full price.
                            val perMonthPrice =
                                abs(savePrice * duration - priceAmountMicros / 1E6f)
                            matcher.replaceFirst(String.format("%." + numberDigital + "f", perMonthPrice))
                        } else {
                            val perMonthPrice =
                                extractedPriceMicros / duration
                            matcher.replaceFirst(String.format("%." + numberDigital + "f", perMonthPrice))
                        }
                    } else {
                        if (savePrice != null) {
                            // Here the gap is taken against savePrice times 12, independent of
                            // duration.
                            val perMonthPrice = abs(priceAmountMicros / 1E6f - savePrice * 12)
                            price_currency_code + String.format("%." + numberDigital + "f", perMonthPrice)
                        } else {
                            val perMonthPrice = priceAmountMicros / 1E6f / duration
                            price_currency_code + String.format("%." + numberDigital + "f", perMonthPrice)
                        }
                    }
                } else {
                    if (savePrice != null) {
                        val perMonthPrice = abs(priceAmountMicros / 1E6f - savePrice * 12)
                        "$price_currency_code${String.format("%." + numberDigital + "f", perMonthPrice)}"
                    } else {
                        val perMonthPrice = priceAmountMicros / 1E6f / duration
                        "$price_currency_code${String.format("%." + numberDigital + "f", perMonthPrice)}"
                    }
                }
            } else {
                if (savePrice != null) {
                    val perMonthPrice = abs(priceAmountMicros / 1E6f - savePrice * 12)
                    price_currency_code+ String.format("%." + numberDigital + "f", perMonthPrice)
                } else {
                    val perMonthPrice = priceAmountMicros / 1E6f / duration
                    price_currency_code + String.format("%." + numberDigital + "f", perMonthPrice)
                }
            }
        } catch (ex: Exception) {
            if (savePrice != null) {
                val perMonthPrice = abs(priceAmountMicros / 1E6f - savePrice * 12)
                price_currency_code+ String.format("%." + numberDigital + "f", perMonthPrice)
            } else {
                val perMonthPrice = priceAmountMicros / 1E6f / duration
                price_currency_code+ String.format("%." + numberDigital + "f", perMonthPrice)
            }
        }
    }
}
