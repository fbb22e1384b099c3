/*
 * Runs a ZXing camera scanner and opens each decoded code as a link. The flash and auto-focus
 * flags are read back from saved state under FLASH_STATE and AUTO_FOCUS_STATE, shown and toggled
 * as overflow menu items, and applied to the camera each time onResume starts it. The camera
 * starts only when the camera permission is held, or below API 23. Otherwise the permission is
 * requested with code 1, and onRequestPermissionsResult records a denial so that onResume stops
 * asking. onPause and onDestroy stop the camera.
 */
package com.melrevel.Activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.zxing.Result;
import com.melrevel.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    /**
     * The user's current flash and auto-focus choices, also used to label the menu items.
     */
    private boolean flashOn, autoFocusOn;
    /** the user denied the camera: the scanner stays idle rather than asking again on each resume */
    private boolean cameraDenied;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without saved state, flash starts off and auto-focus on.
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocusOn = state.getBoolean("AUTO_FOCUS_STATE", true);
        } else {
            flashOn = false;
            autoFocusOn = true;
        }

        setContentView(R.layout.scanner);
        initViews();
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        // Added inside content_frame rather than set as the whole content view, so the rest of the
        // scanner layout stays on screen.
        scannerView = new ZXingScannerView(this);
        contentFrame.addView(scannerView);

        // From API 23 the permission is checked at launch; below that nothing is asked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasCameraPermission()) {
                Toast.makeText(ScannerActivity.this, "Permission is granted!", Toast.LENGTH_LONG).show();
            } else {
                requestCameraPermission();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        // Each title shows the state at the time the menu is built; onOptionsItemSelected relabels
        // the item when it is toggled.
        if (flashOn) {
            item = menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
        } else {
            item = menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
        }
        // These items stay in the overflow menu instead of the toolbar.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        if (autoFocusOn) {
            item = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
        } else {
            item = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
        }
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_flash:
                // The flag is flipped, the item relabelled and the new value applied to the
                // running camera at once; onResume applies it again after each restart.
                flashOn = !flashOn;
                if (flashOn) {
                    item.setTitle(R.string.flash_on);
                } else {
                    item.setTitle(R.string.flash_off);
                }
                scannerView.setFlash(flashOn);
                return true;

            case R.id.menu_auto_focus:
                autoFocusOn = !autoFocusOn;
                if (autoFocusOn) {
                    item.setTitle(R.string.auto_focus_on);
                } else {
                    item.setTitle(R.string.auto_focus_off);

                }
                scannerView.setAutoFocus(autoFocusOn);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below API 23 the camera was granted at install, so the camera starts at once. A denied
        // request is not asked again on the resume that follows its dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasCameraPermission()) {
            // Only when no view exists does a bare scanner view replace the whole layout.
            if (scannerView == null) {
                scannerView = new ZXingScannerView(this);
                setContentView(scannerView);
            }
            // Decoded results go to handleResult; flash and focus are applied after startCamera,
            // so every restart restores them.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
            scannerView.setFlash(flashOn);
            scannerView.setAutoFocus(autoFocusOn);

        } else if (!cameraDenied) {
            requestCameraPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result is a cancelled request, not a denial.
        if (requestCode == 1 && grantResults.length > 0) {
            // A grant clears the flag, so if the permission is later revoked, onResume asks again.
            cameraDenied = grantResults[0] != PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground; onResume starts it
        // again.
        scannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // A code holding a web address opens in whichever app handles that link, while a code such
        // as "ABC123" parses to a URI that no app views, so it is shown in a toast.
        String text = rawResult.getText();
        // The scanned text is opened as a link. The browsable category and the cleared component
        // and selector leave resolution to the URI alone. If no app handles it (plain text), the
        // text is shown instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ScannerActivity.this, text, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCameraPermission() {
        // Compares the camera permission's state with PERMISSION_GRANTED; any other state counts
        // as missing.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        getPackageManager();
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    private void requestCameraPermission() {
        String[] permission = {Manifest.permission.CAMERA};
        // Request code 1 is the value onRequestPermissionsResult checks before reading the grant.
        ActivityCompat.requestPermissions(this, permission, 1);
    }
}
