/*
 * Displays one bundled text asset as a manual page. onCreate reads the two static fields directly
 * and keeps no other state, so both must be set before the activity starts.
 */
package com.quanetro.pluto.menu;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import res.LayoutIds;
import res.ViewIds;

/**
 * Shows one manual: the text asset named by manualFile, under manualTitle. ManualListFragment
 * sets both before starting it.
 */
public class ManualActivity extends AppCompatActivity {
    private static final String TAG = "ManualActivity";

    public static String manualFile;
    public static String manualTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_manual);
        ((TextView) findViewById(ViewIds.manual_title)).setText(manualTitle);
        // The "\\A" delimiter matches only at the start of input, so a single next() returns the
        // whole asset. An empty asset has no token, so an empty string is shown.
        // Try-with-resources closes both the scanner and the stream.
        try (InputStream in = getAssets().open(manualFile);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            ((TextView) findViewById(ViewIds.manual_text)).setText(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException e) {
            // A missing asset is only logged: the title is already set, and the text view keeps
            // whatever its layout gives it.
            Log.e(TAG, "manual not found: " + manualFile);
        }
    }
}
