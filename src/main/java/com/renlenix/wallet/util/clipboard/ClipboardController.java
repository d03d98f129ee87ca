package com.renlenix.wallet.util.clipboard;

import android.content.Context;
import android.os.Build;

/**
 * Delegates clipboard access to the clipboard controller matching the version of the SDK
 */
public class ClipboardController {

    /**
     * Sets the text on the clipboard based on the SDK version
     *
     * @param context  of the request
     * @param text     String containing text to be send to clipboard
     */
    public static void setText(Context context, String text) {
        // Make a decision on the version of the sdk
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            // Build.VERSION.SDK is a string, so it is parsed before the compare. HONEYCOMB and
            // later get the ClipData-based manager.
            NewClipboardController.setText(context, text);
        } else {
            // Releases before HONEYCOMB only offer the text-only android.text.ClipboardManager.
            OldClipboardController.setText(context, text);
        }
    }

    /**
     * Clear the clipboard based on the SDK version
     *
     * @param context used to reach the clipboard service
     */
    public static void clearClipboard(Context context) {
        // Make a decision on the version of the sdk
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            // The same version split as setText, so clearing always goes through the manager that
            // set the text.
            NewClipboardController.clear(context);
        } else {
            OldClipboardController.clear(context);
        }
    }
}
