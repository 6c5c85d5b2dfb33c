package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the short name under which the app's code reaches appcompat's alert dialog
 * builder, a name that no served package holds. The builder keeps the parameters that the code
 * reads in its field a, and builds appcompat's AlertDialog from them.
 */
public final class c {
    private c() {
    }

    public static final class a {
        /**
         * The dialog's parameters that the app's code reads: a the context, l and n the negative
         * button's text and listener.
         */
        public static final class Params {
            public Context a;
            public CharSequence l;
            public DialogInterface.OnClickListener n;
        }

        public final Params a = new Params();
        private int title;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            a.a = context;
        }

        /**
         * Sets the title.
         */
        public a a(int titleRes) {
            title = titleRes;
            return this;
        }

        /**
         * Sets the message.
         */
        public a b(CharSequence text) {
            message = text;
            return this;
        }

        /**
         * Sets the content view.
         */
        public a a(View content) {
            view = content;
            return this;
        }

        /**
         * Sets the positive ("OK") button's listener.
         */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * Creates the dialog.
         */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setMessage(message)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, positiveListener)
                    .setOnCancelListener(cancelListener);

            if (title != 0) {
                builder.setTitle(title);
            }

            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }

            return builder.create();
        }
    }
}
