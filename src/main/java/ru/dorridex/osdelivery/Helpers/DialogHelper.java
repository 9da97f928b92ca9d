package ru.dorridex.osdelivery.Helpers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.dorridex.osdelivery.OsLocalService;
import ru.elsatra.PMCore.PMEngine;

/**
 * The payment screen's dialogs: a message, a yes/no question and the progress of a reader update.
 */
public class DialogHelper {
    private ProgressDialog progressDialog;

    public static void ShowMessageDialog(Context context, String message) {
        OsLocalService.MessageBox(context, message);
    }

    /** Ends a reader update: the progress goes, the message shows and the reader is let go. */
    public static void UpdateCompleted(DialogHelper dh, Context who, String message) {
        dh.DismissProgressDialog();
        ShowMessageDialog(who, message);
        PMEngine.disconnectReader();
    }

    public void ShowAskDialog(Context context, String question, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context).setMessage(question).setCancelable(false)
                .setPositiveButton("Да", yes).setNegativeButton("Нет", no).show();
    }

    public void ShowProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Обновление ридера...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void DismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }
}
