/*
 * Writes and clears text through the legacy android.text.ClipboardManager, fetching the clipboard
 * service from the given context on each call; clearing passes null rather than an empty string.
 */
package com.renlenix.wallet.util.clipboard;

import android.content.Context;

public class OldClipboardController {
    public static void setText(Context context, String text) {
        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    public static void clear(Context context) {
        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(null);
    }
}
