/*
 * Collects small, stateless callbacks for preference fields, Material shape corners, the
 * CommonMark parser and consent error handling in one class, each method standing alone.
 */
package unnamed

import android.text.Editable
import android.text.InputFilter
import android.util.Log
import android.widget.EditText
import androidx.arch.core.util.Function
import androidx.preference.EditTextPreference
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.ClampedCornerSize
import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import org.commonmark.internal.InlineParserImpl
import org.commonmark.parser.InlineParserContext
import org.commonmark.parser.InlineParserFactory

// Shared implementation of several single-method callbacks
class PreferenceInputCallbacks: UserMessagingPlatform.OnConsentFormLoadFailureListener, ConsentInformation.OnConsentInfoUpdateFailureListener, ShapeAppearanceModel.CornerSizeUnaryOperator, InlineParserFactory, EditTextPreference.OnBindEditTextListener, TextInputLayout.LengthCounter, Function<Any?, Any?> {
    /**
     * Keeps a preference value to one line of at most 30 characters. The new filter array replaces
     * any filters the field had.
     */
    override fun onBindEditText(editText: EditText) {
        editText.setSingleLine()
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
    }
    /**
     * An absolute corner size is wrapped in ClampedCornerSize with the same value. Any other
     * CornerSize is returned unchanged.
     */
    override fun apply(size: CornerSize): CornerSize {
        var sizeResult = size
        if (size is AbsoluteCornerSize) {
            sizeResult = ClampedCornerSize(size.cornerSize)
        }
        return sizeResult
    }
    /**
     * Consent failures are only logged with the FormError message; nothing else happens here.
     */
    override fun onConsentInfoUpdateFailure(formError: FormError) {
        Log.e("DaldaLix", "GDPR: Error retrieving (GDPR) info. Error: ${formError.message}")
    }
    override fun onConsentFormLoadFailure(formError: FormError) { // Handle error loading the consent form.
        Log.e("DaldaLix", "GDPR: Error showing general data protection regulation (GDPR) form. Error: ${formError.message}")
    }

    /**
     * A null Editable counts as length 0.
     */
    override fun countLength(editable: Editable?): Int {
        return editable?.length ?: 0
    }

    /**
     * Returns null for every input.
     */
    override fun apply(input: Any?): Any? {
        return null
    }

    /**
     * Supplies CommonMark's default inline parser for the given context.
     */
    override fun create(context: InlineParserContext): InlineParserImpl {
        return InlineParserImpl(context)
    }
}
