/*
 * Builds a logout confirmation dialog from the gc_dialog layout with the TransparentDialog style
 * and routes its three controls to a listener: accept reports acceptance, while reject and close
 * both report rejection. The dialog is returned without being shown, and none of the handlers
 * dismiss it, so the caller or the listener must close it.
 */
package ru.pelraro.mrgservice.gc.auth;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ru.pelraro.mrgservice.R;

public class GCLogoutDialog {

    /**
     * Create a dialog for logout user view
     */
    public static Dialog createLogoutDialog(Context context, final LogoutListener logoutListener) {
        View logoutView = View.inflate(context, R.layout.gc_dialog, null);
        Button acceptButton = logoutView.findViewById(R.id.accept);
        Button rejectionButton = logoutView.findViewById(R.id.reject);
        ImageView closeButton = logoutView.findViewById(R.id.close_button);

        AppCompatDialog logoutDialog = new AppCompatDialog(context, R.style.TransparentDialog);
        logoutDialog.setContentView(logoutView);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserAcceptedLogout();
            }
        });

        rejectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserRejectedLogout();
            }
        });

        // The close icon counts as a rejection, so the listener only ever sees two outcomes.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutListener.onUserRejectedLogout();
            }
        });

        return logoutDialog;
    }

    public interface LogoutListener {
        void onUserAcceptedLogout();
        void onUserRejectedLogout();
    }
}
