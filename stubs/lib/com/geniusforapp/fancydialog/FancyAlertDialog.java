// Stand-in for the FancyDialog library's FancyAlertDialog: a Builder over an android.app.AlertDialog
// whose content is an optional image, a subtitle and one positive button, laid out here in plain
// views. Only the members the app calls are present.
package com.geniusforapp.fancydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyAlertDialog {

    /** Called when the positive button is pressed, with that button and the dialog. */
    public interface OnPositiveClicked {
        void OnClick(View view, Dialog dialog);
    }

    /** Where the buttons sit across the bottom of the dialog. */
    public enum PanelGravity {
        LEFT, CENTER, RIGHT
    }

    public static class Builder {

        private final Context context;
        private String textSubTitle;
        private Drawable imageDrawable;
        private int positiveColorRes;
        private String positiveButtonText;
        private OnPositiveClicked onPositiveClicked;
        private PanelGravity buttonsGravity = PanelGravity.RIGHT;

        private AlertDialog dialog;
        private Button positiveButton;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTextSubTitle(String textSubTitle) {
            this.textSubTitle = textSubTitle;
            return this;
        }

        public Builder setImageDrawable(Drawable imageDrawable) {
            this.imageDrawable = imageDrawable;
            return this;
        }

        /**
         * colorRes is a color resource id; it colours the positive button's text.
         */
        public Builder setPositiveColor(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public Builder setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        /**
         * Without a listener the positive button just dismisses the dialog.
         */
        public Builder setOnPositiveClicked(OnPositiveClicked onPositiveClicked) {
            this.onPositiveClicked = onPositiveClicked;
            return this;
        }

        /**
         * May be called before or after build; it applies to the dialog already built too.
         */
        public Builder setButtonsGravity(PanelGravity buttonsGravity) {
            this.buttonsGravity = buttonsGravity;
            if (positiveButton != null) {
                applyButtonsGravity();
            }
            return this;
        }

        /**
         * Creates the dialog from what was set so far. It is shown by show().
         */
        public Builder build() {
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            content.setPadding(padding, padding, padding, padding / 2);

            if (imageDrawable != null) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(imageDrawable);
                content.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            if (textSubTitle != null) {
                TextView subTitle = new TextView(context);
                subTitle.setText(textSubTitle);
                subTitle.setGravity(Gravity.CENTER);
                subTitle.setPadding(0, padding / 2, 0, padding / 2);
                content.addView(subTitle, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            positiveButton = new Button(context);
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
            } else {
                positiveButton.setText(android.R.string.ok);
            }
            if (positiveColorRes != 0) {
                positiveButton.setTextColor(context.getResources().getColor(positiveColorRes, context.getTheme()));
            }
            content.addView(positiveButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            applyButtonsGravity();

            dialog = new AlertDialog.Builder(context).setView(content).create();

            final AlertDialog builtDialog = dialog;
            final OnPositiveClicked listener = onPositiveClicked;
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.OnClick(view, builtDialog);
                    } else {
                        builtDialog.dismiss();
                    }
                }
            });
            return this;
        }

        /**
         * Shows the dialog, building it first if build() has not been called.
         */
        public void show() {
            if (dialog == null) {
                build();
            }
            dialog.show();
        }

        private void applyButtonsGravity() {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            if (params == null) {
                return;
            }
            switch (buttonsGravity) {
                case LEFT:
                    params.gravity = Gravity.START;
                    break;
                case CENTER:
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                default:
                    params.gravity = Gravity.END;
                    break;
            }
            positiveButton.setLayoutParams(params);
        }
    }
}
