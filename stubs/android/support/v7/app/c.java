/*
 * Stand-in (stubs/): the support library's alert-dialog builder under the shrunk names that the
 * screen uses, which no served jar has. It holds the fields and methods the screen touches and
 * hands on to android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /**
     * The dialog's parameters: a the context, f the title, l and n the negative button's text and
     * listener.
     */
    public static final class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        Params(Context context) {
            this.a = context;
        }
    }

    public static class a {
        public final Params a;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;

        public a(Context context) {
            this.a = new Params(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.a.a)
                    .setTitle(this.a.f)
                    .setMessage(this.message)
                    .setView(this.view)
                    .setPositiveButton(android.R.string.ok, this.positiveListener)
                    .setOnCancelListener(this.cancelListener);
            if (this.a.l != null) {
                builder.setNegativeButton(this.a.l, this.a.n);
            }
            return builder.create();
        }
    }
}
