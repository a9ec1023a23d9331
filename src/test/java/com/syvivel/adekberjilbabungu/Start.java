/*
 * Drives the app from system properties. It launches with an AutoPlayTrack extra when -Dautoplay
 * is set, then runs each semicolon-separated step of -Dactions. Each step is split on whitespace,
 * and act maps its first word to one Device call. The screen is printed after the launch and after
 * every step, so the output reads as one trace of what a person did and saw.
 */
package com.syvivel.adekberjilbabungu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, as a device would, and prints what the screen shows after each
 * of the person's steps in -Dactions (see README.md). Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Device device = new Device();
        Intent extras = new Intent();
        if (System.getProperty("autoplay") != null) {
            // parseInt throws on a value that is not a whole number, which fails the run before
            // launch.
            extras.putExtra("AutoPlayTrack", Integer.parseInt(System.getProperty("autoplay")));
        }
        device.launch(extras);
        System.out.println(device.describe());
        // Splitting "" gives one empty step, and e.g. "tap 2; press play" gives two steps that are
        // trimmed before use.
        for (String step : System.getProperty("actions", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            // An empty or blank step, such as one between ";;", splits to a first word of "" and
            // is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("-- " + step.trim());
            act(device, words);
            System.out.println(device.describe());
        }
    }

    private static int id(Device device, String name) {
        // Resolves a view name such as "play" to its R.id value; an unknown name gives 0.
        return device.app.getResources().getIdentifier(name, "id", device.app.getPackageName());
    }

    private static void act(Device device, String[] words) {
        switch (words[0]) {
            case "tap":
                device.tap(Integer.parseInt(words[1]));
                break;
            case "press":
                device.press(id(device, words[1]));
                break;
            case "menu":
                device.menu(id(device, words[1]));
                break;
            case "context":
                device.context(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                break;
            case "seek": {
                // A person's drag of the seek bar reaches its listener as a change from the user.
                SeekBar seekBar = device.screen().findViewById(R.id.seekbar);
                // Calls the listener straight away with fromUser set to true, then settle runs
                // whatever the screen queued in reply.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(words[1]), true);
                device.settle();
                break;
            }
            case "wait":
                // The argument is in milliseconds and must parse as a long.
                device.advance(Long.parseLong(words[1]));
                break;
            case "dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // "cancel" cancels the latest dialog; any other word clicks its positive button.
                if ("cancel".equals(words[1])) {
                    dialog.cancel();
                } else {
                    // The positive button of a platform or a support-library alert dialog.
                    dialog.findViewById(android.R.id.button1).performClick();
                }
                device.settle();
                break;
            }
            case "settings":
                // Any word other than "allow" counts as refusing.
                device.answerSettings("allow".equals(words[1]));
                break;
            case "permission":
                device.answerPermission("allow".equals(words[1]));
                break;
            case "restart":
                // Stops the screen and lets queued work run before bringing the same activity
                // back, as when a person leaves the app and returns.
                device.controller.pause().stop();
                device.settle();
                device.controller.restart().start().resume();
                device.settle();
                break;
            case "recreate":
                // Recreates the activity as on a configuration change; settle then runs the new
                // instance's queued work.
                device.controller.recreate();
                device.settle();
                break;
            default:
                // A misspelled step ends the run rather than being ignored.
                throw new IllegalArgumentException("Unknown step: " + words[0]);
        }
    }
}
