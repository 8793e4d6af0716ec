package unnamed

import android.os.LocaleList
import java.util.Locale

object LocaleHelper {
    /** The user's first choice among the configured locales. */
    fun primaryLocale(locales: LocaleList): Locale = locales[0]
}
