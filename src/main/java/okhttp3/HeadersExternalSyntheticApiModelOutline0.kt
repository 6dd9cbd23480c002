/*
 * Forwards three calls to the JDK: each method passes its argument straight to a java.io or
 * java.time constructor or factory and returns the result, sharing no state.
 */
package okhttp3

import java.io.IOException
import java.io.UncheckedIOException
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.TemporalAccessor

object HeadersExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun uncheckedIOExceptionOf(e: IOException?): UncheckedIOException {
        return UncheckedIOException(e)
    }

    @JvmStatic
    fun zoneOffsetFrom(accessor: TemporalAccessor?): ZoneOffset {
        return ZoneOffset.from(accessor)
    }

    @JvmStatic
    fun newDateTimeFormatterBuilder(): DateTimeFormatterBuilder {
        return DateTimeFormatterBuilder()
    }
}
