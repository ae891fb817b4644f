// Stand-in for the FancyDialog library's FancyAlertDialog: a Builder over an android.app.AlertDialog
// with the image as its icon, the subtitle as its message and one positive button in the given
// colour (the button panel stays where AlertDialog puts it). Only the members the app calls are present.
package com.geniusforapp.fancydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

public class FancyAlertDialog {

    /** Called when the positive button is pressed, with that button and the dialog. */
    public interface OnPositiveClicked {
        void OnClick(View view, Dialog dialog);
    }

    public enum PanelGravity {
        CENTER
    }

    public static class Builder {

        private final AlertDialog.Builder builder;
        private int positiveColorRes;
        private String positiveButtonText;
        private OnPositiveClicked onPositiveClicked;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTextSubTitle(String textSubTitle) {
            builder.setMessage(textSubTitle);
            return this;
        }

        public Builder setImageDrawable(Drawable imageDrawable) {
            builder.setIcon(imageDrawable);
            return this;
        }

        /** colorRes is a color resource id; it colours the positive button's text. */
        public Builder setPositiveColor(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public Builder setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder setOnPositiveClicked(OnPositiveClicked onPositiveClicked) {
            this.onPositiveClicked = onPositiveClicked;
            return this;
        }

        public Builder build() {
            return this;
        }

        public Builder setButtonsGravity(PanelGravity buttonsGravity) {
            return this;
        }

        public void show() {
            final AlertDialog dialog = builder.setPositiveButton(positiveButtonText, null).show();
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(dialog.getContext().getColor(positiveColorRes));
            button.setOnClickListener(view -> onPositiveClicked.OnClick(view, dialog));
        }
    }
}
