/*
 * Builds a native AlertDialog for a web page's JavaScript alert, confirm or prompt and settles the
 * page's JsResult. The positive and negative buttons confirm or cancel it and mark it committed,
 * and the dismiss listener cancels it only when neither button did. The setters return the builder
 * for chaining, and the fields are read only when build() or show() runs. A text field is added
 * only when a prompt value is set, and its text is returned on confirm.
 */
package com.obmebex.android.jobsearch.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import com.obmebex.android.jobsearch.R;

/**
 * Builder to generate dialogs for JavaScript alert/confirm/prompt dialogs with native styling.
 *
 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, String, String, JsResult)
 * @see android.webkit.WebChromeClient#onJsPrompt(android.webkit.WebView, String, String, String, JsPromptResult)
 * @see android.webkit.WebChromeClient#onJsConfirm(android.webkit.WebView, String, String, JsResult)
 */
public class JsDialogBuilder {
    private final Context context;
    private final JsResultHandler resultHandler;

    /**
     * Button labels are string resource ids resolved with context.getString at build time. Null
     * means no negative button, and the platform OK label for the positive one.
     */
    private Integer positiveButton = null;
    private Integer negativeButton = null;
    /**
     * Any non-null value turns the dialog into a prompt whose text field starts with this value.
     */
    private String promptValue = null;
    private String message = null;
    private String title = null;

    /**
     * One JsResultHandler per builder, so the buttons and the dismiss listener share a single
     * committed flag.
     */
    public JsDialogBuilder(Context context, JsResult result) {
        this.context = context;
        this.resultHandler = new JsResultHandler(result);
    }

    public JsDialogBuilder setPositiveButton(Integer positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public JsDialogBuilder setNegativeButton(Integer negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }

    public JsDialogBuilder setPromptValue(String promptValue) {
        this.promptValue = promptValue;
        return this;
    }

    public JsDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public JsDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Show the dialog.
     */
    public void show() {
        AlertDialog dialog = build();
        dialog.show();
    }

    /**
     * Build the dialog but don't show it.
     */
    public AlertDialog build() {
        AlertDialog.Builder builder = createDialogBuilder();
        AlertDialog dialog = builder.create();

        // In case the dialog is dismissed without going through ok/cancel, make sure
        // the result is *something*.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Each button also calls dismiss(), but by then committed is true, so the result
                // is cancelled here only when the dialog closes some other way, such as the back
                // key.
                resultHandler.dismiss();
            }
        });

        return dialog;
    }

    private AlertDialog.Builder createDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if(message != null) {
            builder.setMessage(message);
        }

        // Without a negative label the dialog has only the positive button.
        if(negativeButton != null) {
            String negativeButtonText = context.getString(negativeButton);
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resultHandler.cancel();
                    dialog.dismiss();
                }
            });
        }

        final EditText text;
        if (promptValue != null) {
            // Set up a text editor for prompt results.
            final LayoutInflater li = LayoutInflater.from(context);
            View jspromptView = li.inflate(R.layout.js_prompt, null);
            EditText editText = jspromptView.findViewById(R.id.value);
            editText.setText(promptValue);
            builder.setView(jspromptView);
            // Kept final so the positive listener reads the field's text when it is pressed, not
            // when the dialog is built.
            text = editText;
        } else {
            text = null;
        }

        // Need to add "OK" button within every builder.
        String positiveButtonText;
        if(positiveButton != null) {
            positiveButtonText = context.getString(positiveButton);
        } else {
            positiveButtonText = context.getString(android.R.string.ok);
        }
        // The positive button is always added. With a text field it confirms with the field's
        // current text; otherwise it confirms with no value.
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (text != null) {
                    resultHandler.confirm(text.getText().toString());
                } else {
                    resultHandler.confirm();
                }
                dialog.dismiss();
            }
        });

        return builder;
    }

    /**
     * Handler for the user's dialog response(s). Cancels the result on dismiss
     * if it has not been confirmed or cancelled already.
     *
     * @see android.webkit.JsResult
     */
    private class JsResultHandler {
        private JsResult result;
        /**
         * Set by confirm or cancel; dismiss reads it to avoid settling the result a second time.
         */
        private boolean committed;

        public JsResultHandler(JsResult result) {
            this.result = result;
            this.committed = false;
        }

        public void confirm() {
            result.confirm();
            committed = true;
        }

        public void confirm(String promptResultText) {
            // A plain JsResult has no text to receive, so a prompt confirm on one becomes a plain
            // confirm.
            if (result instanceof JsPromptResult) {
                JsPromptResult promptResult = (JsPromptResult) result;
                promptResult.confirm(promptResultText);
                committed = true;
            } else {
                confirm();
            }
        }

        public void cancel() {
            result.cancel();
            committed = true;
        }

        /**
         * Cancels only when no button has settled the result.
         */
        public void dismiss() {
            if (!committed) {
                result.cancel();
            }
        }
    }
}
