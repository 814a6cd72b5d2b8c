/*
 * Runs a chain of steps and then finishes: it makes sure storage can be read, opens the system
 * file picker, and posts the chosen file as a multipart upload on a background thread. Each step
 * is started from the previous step's callback, and request codes tell onActivityResult which step
 * returned; any refusal, cancel or error ends the activity with finish. Prompts come either from a
 * game activity named by class in an extra or from an AlertDialog built from text extras. The
 * static callback is captured when the upload begins, so results still arrive after the activity
 * is gone.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Started by the support widget's MRGS.startUpload(): asks for the storage permission (with the
 * rational and settings prompts that MRGSMyComSupportDialog passes as extras), lets the user pick
 * a file, uploads it to the support host and reports through responseCallback.
 */
public class MRGSMyComSupportUtilActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * post sends every picked file to this address as one multipart POST.
     */
    private static final String UPLOAD_URL = "https://widget.support.my.com/upload/";
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * REQUEST_PERMISSION identifies the permission request in onRequestPermissionsResult; the
     * other four tell onActivityResult which started activity returned: the picker, the custom
     * rationale screen, the custom settings prompt, or the system settings page.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_FILE = 2;
    private static final int REQUEST_RATIONAL = 3;
    private static final int REQUEST_SETTINGS_PROMPT = 4;
    private static final int REQUEST_SETTINGS = 5;

    /**
     * Set by the dialog before it starts this activity; the upload reports to the value it holds
     * when the file is picked.
     */
    public static volatile OnUploadResponseCallback responseCallback;

    /**
     * onUploadStart is called on the main thread before the transfer begins; onUploadFinished
     * comes from the background task with the reply body, or null when the upload failed or the
     * status was not 200.
     */
    public interface OnUploadResponseCallback {
        void onUploadStart();

        void onUploadFinished(String response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for a result.
        if (savedInstanceState != null) {
            return;
        }
        // On a fresh start there are three paths: pick at once when access is available; explain
        // first only when the system advises it and the intent names a custom activity or gives
        // dialog text; otherwise ask directly.
        if (hasPermission()) {
            pickFile();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)
                && (hasExtra("requestResult") || hasExtra("dialogText"))) {
            showRational();
        } else {
            requestPermission();
        }
    }

    /**
     * From Android 13 the picker's content needs no storage permission, and the old one is never
     * granted to apps that target it.
     */
    private boolean hasPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || MRGS.checkPermission(this, PERMISSION);
    }

    /**
     * A missing extra and an empty string count alike as not configured.
     */
    private boolean hasExtra(String name) {
        return !TextUtils.isEmpty(getIntent().getStringExtra(name));
    }

    private void requestPermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSION.
        ActivityCompat.requestPermissions(this, new String[] {PERMISSION}, REQUEST_PERMISSION);
    }

    /**
     * The game's own activity (requestResult) or the built-in dialog explains why the permission
     * is needed; RESULT_OK or the positive button asks for it again.
     */
    private void showRational() {
        // A named custom activity comes first; the built-in dialog is used only when none is named
        // or it can't be started.
        if (startCustom("requestResult", REQUEST_RATIONAL)) {
            return;
        }
        // Null button keys make showPrompt fall back to the platform's OK and Cancel labels.
        showPrompt("dialogHeader", "dialogText", "dialogTheme", null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission();
            }
        });
    }

    /**
     * After a final refusal the game's activity (settingResult) or the built-in dialog offers the
     * app's settings page, where the permission can still be granted.
     */
    private void showSettingsPrompt() {
        if (startCustom("settingResult", REQUEST_SETTINGS_PROMPT)) {
            return;
        }
        // Here the button labels come from extras; each missing one falls back to the platform
        // label.
        showPrompt("settingsDialogHeader", "settingsDialogText", "settingsDialogTheme", "settingsDialogOk", "settingsDialogCancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                });
    }

    private boolean startCustom(String extra, int requestCode) {
        // The extra holds a fully qualified class name resolved at run time; an unknown class or
        // an undeclared activity is logged and reported as false, so the caller falls back to the
        // dialog.
        String className = getIntent().getStringExtra(extra);
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        try {
            Intent intent = new Intent(this, Class.forName(className));
            // All of this activity's extras are passed on, so the custom screen can read the same
            // texts and settings.
            intent.putExtras(getIntent());
            startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            MRGSLog.error("MRGSMyComSupportUtilActivity can not start " + className, e);
            return false;
        }
    }

    /**
     * The negative button and a back-cancel both finish the activity; only the positive button
     * continues the flow, through onOk.
     */
    private void showPrompt(String header, String text, String theme, String ok, String cancel, DialogInterface.OnClickListener onOk) {
        Intent intent = getIntent();
        String okText = ok != null ? intent.getStringExtra(ok) : null;
        String cancelText = cancel != null ? intent.getStringExtra(cancel) : null;
        // A theme extra of 0, which is also the value when the extra is absent, leaves the builder
        // on the default alert dialog theme.
        new AlertDialog.Builder(this, intent.getIntExtra(theme, 0))
                .setTitle(intent.getStringExtra(header))
                .setMessage(intent.getStringExtra(text))
                .setPositiveButton(okText != null ? okText : getString(android.R.string.ok), onOk)
                .setNegativeButton(cancelText != null ? cancelText : getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void openSettings() {
        // The optional toast tells the user what to change before the settings page opens.
        String toast = getIntent().getStringExtra("settingsDialogToast");
        if (!TextUtils.isEmpty(toast)) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
        try {
            // Opens this app's details page; its return reaches onActivityResult under
            // REQUEST_SETTINGS.
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), REQUEST_SETTINGS);
        } catch (Throwable e) {
            MRGSLog.error("MRGSMyComSupportUtilActivity can not open settings", e);
            finish();
        }
    }

    private void pickFile() {
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits the choice to content that
        // openInputStream can read.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_FILE);
        } catch (Throwable e) {
            MRGSLog.error("MRGSMyComSupportUtilActivity no file picker", e);
            // When no activity handles the intent, the flow ends here without calling the upload
            // callback.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // grantResults is not read; hasPermission is checked again, which also covers API level 33
        // and later.
        if (hasPermission()) {
            pickFile();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)
                && (hasExtra("settingResult") || hasExtra("settingsDialogText"))) {
            // Refused with "don't ask again": only the settings page can grant it now.
            showSettingsPrompt();
        } else {
            // A plain refusal, or a final one with no settings prompt configured, ends the flow.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Custom screens continue the flow only on RESULT_OK; any other result from them falls
        // through to the final finish.
        if (requestCode == REQUEST_RATIONAL && resultCode == RESULT_OK) {
            requestPermission();
        } else if (requestCode == REQUEST_SETTINGS_PROMPT && resultCode == RESULT_OK) {
            openSettings();
        } else if (requestCode == REQUEST_SETTINGS && hasPermission()) {
            // The settings page's result code is ignored and only the current permission state
            // decides; if access is still missing, the last branch finishes.
            pickFile();
        } else if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // upload captures everything it needs before finish runs, so the background transfer
            // continues after the activity is gone.
            upload(data.getData());
            finish();
        } else {
            finish();
        }
    }

    private void upload(final Uri uri) {
        // Read once, so a later change to responseCallback does not redirect this upload's start
        // and finish calls.
        final OnUploadResponseCallback callback = responseCallback;
        final ContentResolver resolver = getContentResolver();
        final String name = getFileName(resolver, uri);
        // Name and type are read on the calling thread; a null type becomes
        // application/octet-stream in the request.
        final String type = resolver.getType(uri);
        if (callback != null) {
            callback.onUploadStart();
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String response = null;
                try {
                    InputStream in = resolver.openInputStream(uri);
                    try {
                        // The stream is closed in finally whether post returns or throws; any
                        // exception leaves response null.
                        response = post(in, name, type != null ? type : "application/octet-stream");
                    } finally {
                        in.close();
                    }
                } catch (Throwable e) {
                    MRGSLog.error("MRGSMyComSupportUtilActivity upload failed", e);
                }
                MRGSLog.v("MRGSMyComSupportUtilActivity upload response: " + response);
                if (callback != null) {
                    // Called in every case, failures included, with null when nothing was
                    // received.
                    callback.onUploadFinished(response);
                }
            }
        });
    }

    private static String getFileName(ContentResolver resolver, Uri uri) {
        String name = null;
        try {
            // Asks the provider only for DISPLAY_NAME; a failing query is logged and the name
            // falls back.
            Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Throwable e) {
            MRGSLog.error("MRGSMyComSupportUtilActivity can not read file name", e);
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // The fallbacks run in order: display name, then the URI's last path segment, then "file".
        // Quotes are removed because the name is written inside a quoted filename parameter, so
        // a"b.txt becomes ab.txt.
        return TextUtils.isEmpty(name) ? "file" : name.replace("\"", "");
    }

    /**
     * Sends the file as the multipart field "file"; the reply is returned only on HTTP 200.
     */
    private static String post(InputStream in, String name, String type) throws IOException {
        // The boundary ends with the current time in milliseconds, so it changes from one request
        // to the next.
        String boundary = "MRGSBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            // The body is laid out as a --boundary line, the part's Content-Disposition and
            // Content-Type headers, a blank line, the raw file bytes, and then a CRLF followed by
            // --boundary-- to close it.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
            MRGSStreamUtils.copy(in, out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Any other status returns null; connection errors throw IOException to upload, which
            // also ends with null.
            if (connection.getResponseCode() != 200) {
                MRGSLog.error("MRGSMyComSupportUtilActivity upload HTTP " + connection.getResponseCode());
                return null;
            }
            return MRGSStreamUtils.streamToString(connection.getInputStream());
        } finally {
            // disconnect runs after both the success path and the error path.
            connection.disconnect();
        }
    }
}
