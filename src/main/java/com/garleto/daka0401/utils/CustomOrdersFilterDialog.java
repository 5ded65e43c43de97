/*
 * Builds a plain Dialog from dialog_orders_filter with two spinners and a text field, preselected
 * from create()'s arguments. Each spinner shows a names array, and its selected position indexes
 * the parallel codes array for the value reported. The cancel button cancels the dialog; the
 * confirm button dismisses it and then passes the chosen codes and the trimmed text to the
 * listener.
 */
package com.garleto.daka0401.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.garleto.daka0401.R;

import java.util.Arrays;

/**
 * Filters the order list by platform, owner and order number. "-1" stands for any platform or
 * owner. Platforms are the is_pdd codes of the orders; the owner counts levels below this user
 * (0 自己, 1 徒弟, 2 徒孙).
 */
public class CustomOrdersFilterDialog {

    /**
     * Must stay the same length and order as PLATFORM_NAMES, because a spinner position indexes
     * both arrays. Position 0 holds "-1" so that the fallback selection means any.
     */
    private static final String[] PLATFORMS = {"-1", "0", "1", "2", "3", "4", "5", "6", "7"};
    private static final String[] PLATFORM_NAMES = {"全部平台", "淘宝", "拼多多", "京东", "唯品会", "苏宁", "美团", "饿了么", "抖音"};
    /**
     * Parallel to OWNER_NAMES in the same way; position 0 is "-1", any owner.
     */
    private static final String[] OWNERS = {"-1", "0", "1", "2"};
    private static final String[] OWNER_NAMES = {"全部", "自己", "徒弟", "徒孙"};

    public interface OnFilterClickListener {
        /**
         * clicked is the confirm button's view; input arrives already trimmed.
         */
        void onClick(View clicked, String platform, String owner, String input);
    }

    public static class Builder {
        private final Context context;
        private OnFilterClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Called by 确定 with the chosen filters, after the dialog closes. */
        public Builder setNegativeButtonListener(OnFilterClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** Opens with the given filters selected; null or unknown values select any. */
        public Dialog create(String platform, String owner, String input) {
            final Dialog dialog = new Dialog(context);
            View root = LayoutInflater.from(context).inflate(R.layout.dialog_orders_filter, null);
            final Spinner platformView = spinner(root, R.id.orders_filter_platform, PLATFORM_NAMES, PLATFORMS, platform);
            final Spinner ownerView = spinner(root, R.id.orders_filter_owner, OWNER_NAMES, OWNERS, owner);
            final EditText inputView = root.findViewById(R.id.orders_filter_input);
            // A null input leaves the field empty.
            inputView.setText(input);
            root.findViewById(R.id.orders_filter_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            root.findViewById(R.id.orders_filter_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss rather than cancel, so an OnCancelListener on the dialog fires only
                    // for the cancel button.
                    dialog.dismiss();
                    if (listener != null) {
                        // For example, a platform spinner at position 2 reports PLATFORMS[2],
                        // which is "1", and an owner spinner at position 0 reports "-1".
                        listener.onClick(v, PLATFORMS[platformView.getSelectedItemPosition()],
                                OWNERS[ownerView.getSelectedItemPosition()], inputView.getText().toString().trim());
                    }
                }
            });
            CustomDialog.setCard(dialog, root);
            return dialog;
        }

        private Spinner spinner(View root, int id, String[] names, String[] values, String value) {
            Spinner spinner = root.findViewById(id);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // indexOf returns -1 for null or unknown values, and Math.max turns that into position
            // 0. For example, owner "2" selects position 3, while owner "9" selects position 0.
            spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(value)));
            return spinner;
        }
    }
}
