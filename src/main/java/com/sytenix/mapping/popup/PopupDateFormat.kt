/*
 * Turns each popup date format into a java.time DateTimeFormatter and maps core enum values onto
 * the matching singleton objects. Each object carries its core value, a pattern string and an isLE
 * flag. Reading the formatter property calls buildDateTimeFormatter with the current default
 * locale. That method takes one of three paths: LE formats are assembled field by field around a
 * separator read from the locale's short date, US locale and Unknown use the pattern unchanged,
 * and other locales use an Android-localized form of the pattern. No formatter is cached, so each
 * read reflects the locale at that moment.
 */
package com.sytenix.mapping.popup

import android.text.format.DateFormat
import com.sytenix.internal.jni.CorePopupDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoField
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Enumerates different formats for printing dates and times.
 */
public sealed class PopupDateFormat private constructor(
    internal val corePopupDateFormat: CorePopupDateFormat,
    public val pattern: String,
    internal val isLE: Boolean = false
) {

    /**
     * Returns the corresponding public enum from the given core API enum.
     */
    internal object Factory {
        /**
         * Maps each core enum value to its singleton. The when is used as an expression over the
         * enum, so it must stay exhaustive: a new core constant will not compile until it gets a
         * branch here.
         */
        fun convertToPublic(corePopupDateFormat: CorePopupDateFormat): PopupDateFormat {
            return when (corePopupDateFormat) {
                CorePopupDateFormat.DAYSHORTMONTHYEAR -> DayShortMonthYear
                CorePopupDateFormat.LONGDATE -> LongDate
                CorePopupDateFormat.LONGMONTHDAYYEAR -> LongMonthDayYear
                CorePopupDateFormat.LONGMONTHYEAR -> LongMonthYear
                CorePopupDateFormat.SHORTDATE -> ShortDate
                CorePopupDateFormat.SHORTDATELE -> ShortDateLe
                CorePopupDateFormat.SHORTDATELELONGTIME -> ShortDateLeLongTime
                CorePopupDateFormat.SHORTDATELELONGTIME24 -> ShortDateLeLongTime24
                CorePopupDateFormat.SHORTDATELESHORTTIME -> ShortDateLeShortTime
                CorePopupDateFormat.SHORTDATELESHORTTIME24 -> ShortDateLeShortTime24
                CorePopupDateFormat.SHORTDATELONGTIME -> ShortDateLongTime
                CorePopupDateFormat.SHORTDATELONGTIME24 -> ShortDateLongTime24
                CorePopupDateFormat.SHORTDATESHORTTIME -> ShortDateShortTime
                CorePopupDateFormat.SHORTDATESHORTTIME24 -> ShortDateShortTime24
                CorePopupDateFormat.SHORTMONTHYEAR -> ShortMonthYear
                CorePopupDateFormat.YEAR -> Year
                CorePopupDateFormat.DAYSHORTMONTHYEARLONGTIME -> DayShortMonthYearLongTime
                CorePopupDateFormat.DAYSHORTMONTHYEARLONGTIME24 -> DayShortMonthYearLongTime24
                CorePopupDateFormat.DAYSHORTMONTHYEARSHORTTIME -> DayShortMonthYearShortTime
                CorePopupDateFormat.DAYSHORTMONTHYEARSHORTTIME24 -> DayShortMonthYearShortTime24
                CorePopupDateFormat.LONGDATELONGTIME -> LongDateLongTime
                CorePopupDateFormat.LONGDATELONGTIME24 -> LongDateLongTime24
                CorePopupDateFormat.LONGDATESHORTTIME -> LongDateShortTime
                CorePopupDateFormat.LONGDATESHORTTIME24 -> LongDateShortTime24
                CorePopupDateFormat.LONGMONTHDAYYEARLONGTIME -> LongMonthDayYearLongTime
                CorePopupDateFormat.LONGMONTHDAYYEARLONGTIME24 -> LongMonthDayYearLongTime24
                CorePopupDateFormat.LONGMONTHDAYYEARSHORTTIME -> LongMonthDayYearShortTime
                CorePopupDateFormat.LONGMONTHDAYYEARSHORTTIME24 -> LongMonthDayYearShortTime24
                CorePopupDateFormat.UNKNOWN -> Unknown
            }
        }
    }

    /**
     * The day 3, month 2 and year 2001 are all different, so the separators between the day, month
     * and year numbers in the short date are easy to pick out. The value is lazy and per instance,
     * so each object builds its own on first use.
     */
    private val templateDateForSeparator by lazy { LocalDate.of(2001, 2, 3) }
    /**
     * Group 1 is a number and group 2 is a run of characters that are neither digits nor letters.
     * Groups 3 and 4 are numbers, and the backreference \2 makes the second separator match the
     * first. For "2/3/01" this gives group 2 = "/".
     */
    private val dateSeparatorRegex by lazy { Pattern.compile("(\\p{N}+)([^\\p{N}\\p{L}]+)(\\p{N}+)\\2(\\p{N}+)") }

    /**
     * The format argument is only used to test isLE and Unknown. The class name, pattern and flags
     * used below all come from this instance, and the only caller passes this.
     */
    private fun buildDateTimeFormatter(format: PopupDateFormat, locale: Locale): DateTimeFormatter {
        val builder = DateTimeFormatterBuilder()

        // LE formats ignore pattern entirely and build fixed-width numeric fields. For
        // ShortDateLeLongTime24 under a locale whose short date uses dots, 14:05:09 on 3 Feb 2001
        // prints as "03.02.2001 14:05:09".
        if(format.isLE) {
            appendDateLE(builder, locale)
            // The time variant is read from the Kotlin object's simple class name. For example,
            // "ShortDateLeShortTime24" gives is24 = true and isShortTime = true.
            val is24 = this::class.java.simpleName.contains("24")
            val isShortTime = this::class.java.simpleName.lowercase().contains("shorttime")
            // A time part is added only when the name contains "longtime" or "shorttime", so
            // ShortDateLe formats just the date.
            if(this::class.java.simpleName.lowercase().contains("longtime") || isShortTime) {
                // The space goes between the date and the time and is added only when a time
                // follows.
                builder.appendLiteral(' ')
                appendTimeLE(builder, is24, isShortTime)
            }
        } else if(format == Unknown) {
            // Unknown keeps its own pattern and is never passed to the localizer.
            builder.appendPattern(pattern)
        } else if(locale == Locale.US) {
            // Locale equality requires an exact match, so only plain en-US skips localization.
            // Other English locales fall through to the localized branch.
            builder.appendPattern(pattern)
        } else {
            // Android treats the pattern as a skeleton and returns the best order and punctuation
            // for the locale. Fields may be reordered, for example day before month in many
            // European locales.
            builder.appendPattern(DateFormat.getBestDateTimePattern(locale, pattern))
        }

        // The locale is attached to the formatter, so month names, weekday names and AM/PM markers
        // are printed in that locale's language.
        return builder.toFormatter(locale)
    }

    /**
     * Writes day, month and year in that order, all zero-padded fixed-width numbers with the
     * derived separator between them.
     */
    private fun appendDateLE(builder: DateTimeFormatterBuilder, locale: Locale) {
        // The locale is probed for a separator on every build, because the result is not stored.
        val separator = deriveSeparator(locale)

        // Width 2 prints 3 as "03", and width 4 prints 2001 as "2001". Because the width is fixed,
        // a year that does not fit in four non-negative digits raises a DateTimeException when
        // formatting.
        builder
            .appendValue(ChronoField.DAY_OF_MONTH, 2) // Day
            .appendLiteral(separator)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2) // Month
            .appendLiteral(separator)
            .appendValue(ChronoField.YEAR, 4) // Year
    }

    /**
     * Appends hours and minutes, optional seconds, and for 12-hour output a space and the AM/PM
     * text. Must be called after the date and the space are in place.
     */
    private fun appendTimeLE(builder: DateTimeFormatterBuilder, is24: Boolean, isShortTime: Boolean) {
        // HOUR_OF_DAY runs from 0 to 23, so 14:05 prints as "14:05" with no marker.
        if(is24) {
            builder
                .appendValue(ChronoField.HOUR_OF_DAY, 2) // Hour
                .appendLiteral(":") // Separator
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2) // Minute

            // Seconds are left out for short-time formats.
            if(!isShortTime)
                builder
                    .appendLiteral(":") // Separator
                    .appendValue(ChronoField.SECOND_OF_MINUTE, 2) // Second
            // Returning here keeps the 24-hour path from picking up the AM/PM marker below.
            return
        }

        // CLOCK_HOUR_OF_AMPM runs from 1 to 12, so 00:30 prints as "12:30" and 14:05 prints as
        // "02:05".
        builder
            .appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 2) // Hour
            .appendLiteral(":") // Separator
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2) // Minute

        // Seconds are again skipped for short-time formats. For example, ShortDateLeShortTime
        // prints "02:05 PM" and its long form prints "02:05:09 PM".
        if(!isShortTime)
            builder
                .appendLiteral(":") // Separator
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2) // Second

        // The marker comes from the formatter's locale in short text style.
        builder
            .appendLiteral(" ") // Space
            .appendText(ChronoField.AMPM_OF_DAY, TextStyle.SHORT) // AM/PM
    }

    /**
     * Derive the separator (e.g., "/", ".", "-") used in ShortDateLE format based on current Locale
     */
    private fun deriveSeparator(locale: Locale): String {
        // The locale's own short date style is formatted only to find out which separator it uses.
        // In en-US, for example, the template date becomes "2/3/01".
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale)
        // A new formatter and sample string are made on each call.
        val sampleDate = formatter.format(templateDateForSeparator)

        // Regex to find the separator in the formatted date
        val matcher: Matcher = dateSeparatorRegex.matcher(sampleDate)

        // find() takes the first substring that fits number, separator, number, same separator,
        // number.
        if(matcher.find())
            // For the en-US sample this returns "/". A multi-character run such as ". " would be
            // returned whole.
            return matcher.group(2) // Extract non-numeric/non-letter separator

        // Fallback: Return the default separator if detection fails
        return "/"
    }

    /**
     * Builds a [DateTimeFormatter] for this [PopupDateFormat]
     * using the default locale.
     */
    public val formatter: DateTimeFormatter
        get() {
            // The default locale is read on every access, so changing it at runtime changes the
            // next formatter built.
            val locale = Locale.getDefault()
            // Each read builds a new formatter, including a fresh separator probe for LE formats,
            // so callers formatting many values may want to keep the result.
            return buildDateTimeFormatter(this, locale)
        }

    /**
     * Date and time in day, month, year format and long time
     */
    public object DayShortMonthYearLongTime : PopupDateFormat(
        CorePopupDateFormat.DAYSHORTMONTHYEARLONGTIME, "d MMM yyyy hh:mm:ss a"
    )

    /**
     * Date and time in day, month, year format and long time using 24 hour
     */
    public object DayShortMonthYearLongTime24 : PopupDateFormat(
        CorePopupDateFormat.DAYSHORTMONTHYEARLONGTIME24, "d MMM yyyy HH:mm:ss"
    )

    /**
     * Date and time in day, month, year format and short time
     */
    public object DayShortMonthYearShortTime : PopupDateFormat(
        CorePopupDateFormat.DAYSHORTMONTHYEARSHORTTIME, "d MMM yyyy hh:mm a"
    )

    /**
     * Date and time in day, month, year format and short time using 24 hour
     */
    public object DayShortMonthYearShortTime24 : PopupDateFormat(
        CorePopupDateFormat.DAYSHORTMONTHYEARSHORTTIME24, "d MMM yyyy HH:mm"
    )

    /**
     * Date in day, month, year format.
     */
    public object DayShortMonthYear : PopupDateFormat(
        CorePopupDateFormat.DAYSHORTMONTHYEAR, "d MMM yyyy"
    )

    /**
     * Date in day of week, month name, day, year format.
     */
    public object LongDate : PopupDateFormat(CorePopupDateFormat.LONGDATE, "EEEE, MMMM d, yyyy")

    /**
     * Date in day of week, month name, day, year format and long time
     */
    public object LongDateLongTime : PopupDateFormat(
        CorePopupDateFormat.LONGDATELONGTIME, "EEEE, MMMM d, yyyy hh:mm:ss a"
    )

    /**
     * Date in day of week, month name, day, year format and long time using 24 hour
     */
    public object LongDateLongTime24 : PopupDateFormat(
        CorePopupDateFormat.LONGDATELONGTIME24, "EEEE, MMMM d, yyyy HH:mm:ss"
    )

    /**
     * Date in day of week, month name, day, year format and short time.
     */
    public object LongDateShortTime : PopupDateFormat(
        CorePopupDateFormat.LONGDATESHORTTIME, "EEEE, MMMM d, yyyy hh:mm a"
    )

    /**
     * Date in day of week, month name, day, year format and short time using 24 hour
     */
    public object LongDateShortTime24 : PopupDateFormat(
        CorePopupDateFormat.LONGDATESHORTTIME24, "EEEE, MMMM d, yyyy HH:mm"
    )

    /**
     * Date in month, day, year format.
     */
    public object LongMonthDayYear : PopupDateFormat(CorePopupDateFormat.LONGMONTHDAYYEAR, "MMMM d, yyyy")

    /**
     * Date in month, day, year format and long time.
     */
    public object LongMonthDayYearLongTime : PopupDateFormat(
        CorePopupDateFormat.LONGMONTHDAYYEARLONGTIME, "MMMM d yyyy hh:mm:ss a"
    )

    /**
     * Date in month, day, year format and long time using 24 hour
     */
    public object LongMonthDayYearLongTime24 : PopupDateFormat(
        CorePopupDateFormat.LONGMONTHDAYYEARLONGTIME24, "MMMM d yyyy HH:mm:ss"
    )

    /**
     * Date in month, day, and year format and short time
     */
    public object LongMonthDayYearShortTime : PopupDateFormat(
        CorePopupDateFormat.LONGMONTHDAYYEARSHORTTIME, "MMMM d yyyy hh:mm a"
    )

    /**
     * Date in month, day, and year format and short time using 24 hour
     */
    public object LongMonthDayYearShortTime24 : PopupDateFormat(
        CorePopupDateFormat.LONGMONTHDAYYEARSHORTTIME24, "MMMM d yyyy HH:mm"
    )

    /**
     * Date in full month and year format.
     */
    public object LongMonthYear : PopupDateFormat(CorePopupDateFormat.LONGMONTHYEAR, "MMMM yyyy")

    /**
     * Date in month, day, year format.
     */
    public object ShortDate : PopupDateFormat(CorePopupDateFormat.SHORTDATE, "MM/dd/yyyy")

    /**
     * Date in day, month, year format based on locale settings.
     */
    public object ShortDateLe : PopupDateFormat(CorePopupDateFormat.SHORTDATELE, "dd/MM/yyyy", isLE =  true)

    /**
     * Date in day, month, year format based on locale settings
     * and shows long time with AM/PM.
     */
    public object ShortDateLeLongTime : PopupDateFormat(
        CorePopupDateFormat.SHORTDATELELONGTIME, "dd/MM/yyyy hh:mm:ss a", isLE =  true
    )

    /**
     * Date in day, month, year format based on locale settings.
     * It also includes the long time but in 24H format.
     */
    public object ShortDateLeLongTime24 : PopupDateFormat(
        CorePopupDateFormat.SHORTDATELELONGTIME24, "dd/MM/yyyy HH:mm:ss", isLE =  true
    )

    /**
     * Date in day, month, year format based on locale settings
     * and shows short time with AM/PM.
     */
    public object ShortDateLeShortTime : PopupDateFormat(
        CorePopupDateFormat.SHORTDATELESHORTTIME, "dd/MM/yyyy hh:mm a", isLE =  true
    )

    /**
     * Date in day, month, year format based on locale settings.
     * It also includes the short time but in 24H format.
     */
    public object ShortDateLeShortTime24 : PopupDateFormat(
        CorePopupDateFormat.SHORTDATELESHORTTIME24, "dd/MM/yyyy HH:mm", isLE =  true
    )

    /**
     * Date in month, day, year format and long time
     */
    public object ShortDateLongTime : PopupDateFormat(
        CorePopupDateFormat.SHORTDATELONGTIME, "MM/dd/yyyy hh:mm:ss a"
    )

    /**
     * Date in month, day, year format and long time using 24 hour
     */
    public object ShortDateLongTime24 : PopupDateFormat(
        CorePopupDateFormat.SHORTDATELONGTIME24, "MM/dd/yyyy HH:mm:ss"
    )

    /**
     * Date in month, day, year format and short time
     */
    public object ShortDateShortTime : PopupDateFormat(
        CorePopupDateFormat.SHORTDATESHORTTIME, "MM/dd/yyyy hh:mm a"
    )

    /**
     * Date in month, day, year format and short time using 24 hour
     */
    public object ShortDateShortTime24 : PopupDateFormat(
        CorePopupDateFormat.SHORTDATESHORTTIME24, "MM/dd/yyyy HH:mm"
    )

    /**
     * Shortened month and year format.
     */
    public object ShortMonthYear : PopupDateFormat(CorePopupDateFormat.SHORTMONTHYEAR, "MMM yyyy")

    /**
     * Unknown format.
     */
    public object Unknown : PopupDateFormat(CorePopupDateFormat.UNKNOWN, "")

    /**
     * Date in year-only format.
     */
    public object Year : PopupDateFormat(CorePopupDateFormat.YEAR, "yyyy")
}
