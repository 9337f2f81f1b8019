/*
 * Small screen helpers without shared state. appendColorText adds styled text to a TextView from
 * any thread by posting the work to the main looper. showMessageError raises a one-button error
 * dialog.
 */
package com.beltara.mpos;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltara.utils.Constants;

public class UiHelper {

    public enum ReadingTypeEnum {
        Chip, Banda
    }

    /**
     * Appends coloured, optionally bold text to the view and scrolls the scroll view, when one is
     * given, to the end. Safe from any thread: the change runs on the UI thread.
     */
    public static void appendColorText(final TextView view, final ScrollView scrollView, final String text,
                                       final int color, final boolean bold) {
        // A fresh Handler on the main looper for each call; posts to the same looper run in the
        // order they were made, so texts appended in sequence keep their order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SpannableString span = new SpannableString(text);
                span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (bold) {
                    span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                view.append(span);
                // The scroll view is optional; with none, only the text is appended.
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * Posts nothing, so unlike appendColorText the caller must already be on the UI thread; the OK
     * button has no listener and only closes the dialog.
     */
    public static void showMessageError(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setNeutralButton(Constants.MSG_RESULT_OK, null)
                .show();
    }
}
