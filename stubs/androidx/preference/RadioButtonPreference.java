// Stand-in for the phone maker's fork of AndroidX preference (androidx.preference.RadioButtonPreference),
// which Maven does not serve.
package androidx.preference;

import android.content.Context;

/**
 * A checkable preference that acts as a radio button: a click checks it, and a click on a checked
 * one leaves it checked.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    /**
     * Create the preference.
     */
    public RadioButtonPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        if (isChecked()) {
            return;
        }
        super.onClick();
    }
}
