/*
 * Turns an AppCompatEditText into a box for a short numeric code. All three constructors call the
 * same init, so the view behaves the same whether it is built in code or inflated from XML, with
 * or without a default style attribute.
 */
package in.ixradex.discover_branding;
// Input box for the 6-digit login OTP: digits only, at most 6, centred and spaced.

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpEditText extends AppCompatEditText {

    static final int OTP_LENGTH = 6;

    public OtpEditText(Context context) {
        super(context);
        init();
    }

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OtpEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after super, so setFilters replaces any filters the XML constructor set, such as one
     * from android:maxLength, leaving only the six-character limit.
     */
    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(OTP_LENGTH)});
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.5f);
    }
}
