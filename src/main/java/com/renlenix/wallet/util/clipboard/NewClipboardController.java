package com.renlenix.wallet.util.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard controller for HONEYCOMB and later
 */
public class NewClipboardController {

    /**
     * Sets the text on the clipboard
     *
     * @param context  of the request
     * @param text     String containing text to be send to clipboard
     */
    public static void setText(Context context, String text) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip. The copied content is the text.
        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Clear the clipboard
     *
     * @param context used to reach the clipboard service
     */
    public static void clear(Context context) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clearing replaces the primary clip with an empty plain-text clip, so a clip is still
        // present afterwards. It just holds no text.
        ClipData clip = ClipData.newPlainText("simple text", "");
        clipboard.setPrimaryClip(clip);
    }
}
