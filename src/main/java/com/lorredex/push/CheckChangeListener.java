package com.lorredex.push;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * The protected-apps guide's "don't show again" box: its state is saved as the skip flag.
 */
class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final SharedPreferences.Editor editor;

    CheckChangeListener(AdpPushClient client, SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every toggle, so unchecking the box again clears the flag.
        editor.putBoolean("skipProtectedAppsMessage", isChecked);
        editor.apply();
    }
}
