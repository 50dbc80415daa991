/*
 * Callback for a finished dialog (carrying an offset and any extra values) and for a response.
 */
package com.velveria.pclinklibrary.interfaces;

import androidx.fragment.app.DialogFragment;

public interface DialogResultListener {
    void onFinish(DialogFragment dialog, int loffset, Object... args);

    void onResponse();
}
