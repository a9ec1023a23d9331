package com.syvivel.adekberjilbabungu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device for the app under Robolectric: launches the screen as the launcher would,
 * delivers each intent the app starts to one real instance of that service, answers each
 * bindService with that instance's binder, runs the main looper and the app's background threads,
 * and gives Robolectric's MediaPlayer media info so that tracks play. Tests and the Start runner
 * share it.
 */
final class Device {
    /** Every track file here lasts 2 s; a live stream has no end. */
    static final int TRACK_MILLIS = 2000;
    static final int RADIO_PORT = 8765;
    private static radio.RadioServer radio;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio522060> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final AtomicInteger startIds = new AtomicInteger();
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    private int toastsSeen;

    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        answerBinds();
        newProcess();
    }

    // ---- media info of a live stream ----

    /**
     * A file lasts TRACK_MILLIS. A live stream (a source ending in /stream) has no duration (-1)
     * and no end: the shadow completes a track at its last playback event, so its only event lies
     * beyond any time a test lets pass. DataSource has no toString; its source is in its field.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        if ((name == null) || !name.endsWith("/stream")) {
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.events.clear();
        info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        return info;
    }

    /**
     * Starts the stand-in radio server on this machine, once for all tests.
     */
    static synchronized void startRadio() {
        if (radio == null) {
            try {
                radio = new radio.RadioServer(RADIO_PORT, new File("stubs/radio"), new File("stubs/radio/chime.wav"));
            } catch (IOException e) {
                // Already serving, started by another test class's loader.
            }
        }
    }

    /**
     * bindService looks up its answer by intent: each lookup is answered with the binder of the
     * real service that the intent names, and the intent is remembered as a bind, not a start.
     */
    private void answerBinds() {
        Map<Object, Object> answers = new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                ComponentName component = intent.getComponent();
                if (component == null) {
                    return fallback;
                }
                bindIntents.add(intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service(component).onBind(intent));
                return get(key);
            }
        };
        ReflectionHelpers.setField(shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()),
                "serviceConnectionDataForIntent", answers);
    }

    /**
     * The running instance of the component's service, created on first use.
     */
    Service service(ComponentName component) {
        try {
            return service(Class.forName(component.getClassName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<?> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService((Class<T>) serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * The running instance, or null.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T running(Class<T> serviceClass) {
        return (T) services.get(serviceClass);
    }

    /**
     * Launches the screen as the launcher does, with the given extras, and lets it settle.
     */
    Audio522060 launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio522060.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        decodeTags();
        controller = Robolectric.buildActivity(Audio522060.class, intent).setup();
        settle();
        return controller.get();
    }

    Audio522060 screen() {
        return controller.get();
    }

    /**
     * Runs everything that is due: started services, the main looper, the app's background threads
     * and tasks, until nothing is left to do.
     */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 500; round++) {
            boolean worked = deliverStartedServices();
            main.idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive() && !isLeftRunning(looper)) {
                    shadowOf(looper).idle();
                }
            }
            while (backgroundTasks.get() > 0) {
                worked = true;
                Thread.yield();
            }
            worked |= stopSelfStoppedServices();
            if (!worked && main.isIdle() && (shadowOf(app).peekNextStartedService() == null)) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    /**
     * Lets time pass on the device.
     */
    void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, millis - step)));
            settle();
        }
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.remove(intent)) {
                continue;
            }
            deliveredIntents.add(intent);
            service(intent.getComponent()).onStartCommand(intent, 0, startIds.incrementAndGet());
            delivered = true;
        }
        return delivered;
    }

    /**
     * A service that stopped itself, with its work done, is destroyed, as on a device; an intent
     * that comes later creates it again.
     */
    private boolean stopSelfStoppedServices() {
        boolean stopped = false;
        for (Service service : services.values().toArray(new Service[0])) {
            if (shadowOf(service).isStoppedBySelf() && (service instanceof IntentService || !isBound(service))) {
                services.remove(service.getClass());
                service.onDestroy();
                // A foreground service's notification goes with it.
                app.getSystemService(android.app.NotificationManager.class).cancel(shadowOf(service).getLastForegroundNotificationId());
                stopped = true;
            }
        }
        return stopped;
    }

    private boolean isBound(Service service) {
        return (service instanceof AudioService) || (service instanceof AudioCacheService);
    }

    // ---- track info: the media decoder behind MediaMetadataRetriever, and managed
    // dialogs as on a device ----

    /**
     * Robolectric's MediaMetadataRetriever answers only what was registered; a device's decoder
     * reads the file's tags. This plays that part for the WAV files here: a file descriptor source
     * is read at its offset and its INAM tag registered under the source's key; each URL track is
     * fetched when the app launches and its tag registered or, when it cannot be fetched, the error
     * that setDataSource gives on a device.
     */
    private void decodeTags() {
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            try {
                java.nio.channels.FileChannel file = new java.io.FileInputStream(fd).getChannel();
                java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                file.read(header, offset);
                if (new String(header.array(), 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")) {
                    java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(8 + header.getInt(4));
                    file.read(wav, offset);
                    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(key,
                            android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, wavTitle(wav.array()));
                }
            } catch (IOException e) {
                // Unreadable: no tags.
            }
            return key;
        });
        String[] files = app.getResources().getStringArray(R.array.Audio522060_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio522060_track_types);
        for (int i = 0; i < files.length; i++) {
            if ("url".equals(types[i])) {
                try (java.io.InputStream in = new java.net.URL(files[i]).openStream()) {
                    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(files[i],
                            android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, wavTitle(in.readAllBytes()));
                } catch (IOException e) {
                    org.robolectric.shadows.ShadowMediaMetadataRetriever.addException(
                            org.robolectric.shadows.util.DataSource.toDataSource(files[i]), new IllegalArgumentException(e));
                }
            }
        }
    }

    /**
     * The WAV file's INAM tag, or null.
     */
    private static String wavTitle(byte[] wav) {
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 12; i + 8 <= wav.length; ) {
            String id = new String(wav, i, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = bytes.getInt(i + 4);
            if (id.equals("INAM")) {
                return new String(wav, i + 8, size, java.nio.charset.StandardCharsets.UTF_8).replace("\0", "");
            }
            i += id.equals("LIST") ? 12 : 8 + size + (size & 1);
        }
        return null;
    }

    /**
     * A device's Activity keeps its managed dialogs itself: showDialog prepares the dialog each
     * time it is shown, and the dialogs are saved and shown again when the screen is recreated.
     * Robolectric's ShadowActivity keeps them in a map of its own instead, prepares a dialog only
     * when it is created and saves none. This shadow, named in robolectric.properties, hands them
     * back to the framework's code.
     */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            return org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @org.robolectric.annotation.Implementation
        protected void dismissDialog(int id) {
            org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @org.robolectric.annotation.Implementation
        protected void removeDialog(int id) {
            org.robolectric.util.reflector.Reflector.reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @org.robolectric.util.reflector.ForType(Activity.class)
    interface Framework {
        @org.robolectric.util.reflector.Direct
        boolean showDialog(int id, android.os.Bundle args);

        @org.robolectric.util.reflector.Direct
        void dismissDialog(int id);

        @org.robolectric.util.reflector.Direct
        void removeDialog(int id);
    }

    // ---- what a person does and sees ----

    View row(int index) {
        RecyclerView list = screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        return holder != null ? holder.itemView : null;
    }

    void tap(int index) {
        row(index).performClick();
        settle();
    }

    void press(int viewId) {
        screen().findViewById(viewId).performClick();
        settle();
    }

    Menu menu() {
        return shadowOf(screen()).getOptionsMenu();
    }

    void menu(int itemId) {
        screen().onPrepareOptionsMenu(menu());
        MenuItem item = menu().findItem(itemId);
        screen().onOptionsItemSelected(item);
        settle();
    }

    /**
     * Long-presses the row and chooses the context-menu item of the group.
     */
    void context(int index, int group) {
        row(index).performLongClick();
        settle();
        Dialog menu = ShadowDialog.getLatestDialog();
        android.widget.ListView list = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getGroupId() == group) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        throw new IllegalStateException("No context-menu item in group " + group);
    }

    String text(int viewId) {
        TextView view = screen().findViewById(viewId);
        return view.getText().toString();
    }

    boolean shows(int viewId) {
        View view = screen().findViewById(viewId);
        return (view != null) && view.isShown();
    }

    /**
     * What the screen shows, as text.
     */
    String describe() {
        Activity a = screen();
        StringBuilder out = new StringBuilder();
        out.append("== ").append(a.getTitle()).append(" ==\n");
        RecyclerView list = a.findViewById(R.id.recycler);
        int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            View row = row(i);
            TextView title = row.findViewById(R.id.track_row_title);
            TextView description = row.findViewById(R.id.track_row_description);
            out.append(row.isActivated() ? " > " : "   ").append(i).append(". ").append(title.getText())
                    .append(" - ").append(description.getText()).append('\n');
        }
        if (count == 0) {
            out.append("   (no tracks)\n");
        }
        SeekBar seek = a.findViewById(R.id.seekbar);
        out.append("Now: ").append(text(R.id.track_title)).append("  ").append(text(R.id.time_current))
                .append(" / ").append(text(R.id.time_total)).append("  seek ").append(seek.getProgress()).append('/').append(seek.getMax())
                .append(seek.isEnabled() ? "" : " (off)").append('\n');
        out.append("Controls: ").append(shows(R.id.play) ? "[play] " : "").append(shows(R.id.pause) ? "[pause] " : "")
                .append("shuffle ").append(modeName(R.id.indicator_shuffle)).append(", repeat ").append(modeName(R.id.indicator_repeat)).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            out.append("Dialog: ").append(describe(dialog.getWindow().getDecorView())).append('\n');
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null; ) {
            out.append("Opened: ").append(started.getAction()).append(' ').append(started.getExtras()).append('\n');
        }
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            out.append("Notification: ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(' ')
                    .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
        }
        for (String sound : new String[] {android.provider.Settings.System.RINGTONE, android.provider.Settings.System.NOTIFICATION_SOUND,
                android.provider.Settings.System.ALARM_ALERT}) {
            String uri = android.provider.Settings.System.getString(app.getContentResolver(), sound);
            if (uri != null) {
                out.append("Default ").append(sound).append(": ").append(uri).append('\n');
            }
        }
        return out.toString();
    }

    private String modeName(int indicatorId) {
        ImageButton button = screen().findViewById(indicatorId);
        return (button.getColorFilter() != null) && button.getColorFilter().equals(new android.graphics.PorterDuffColorFilter(
                ThemeUtils.getPrimaryColor(ThemeUtils.wrap(screen(), R.style.ToolbarTheme)), android.graphics.PorterDuff.Mode.SRC_IN)) ? "on" : "off";
    }

    private static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if ((view instanceof TextView) && view.isShown() && (((TextView) view).getText().length() > 0)) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(describe(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    // ---- the audio cache: a new process, what services were sent, work without end ----

    /**
     * Every intent delivered to a service's onStartCommand, in order.
     */
    final List<Intent> deliveredIntents = new ArrayList<>();

    private final Set<Class<?>> leftRunning = new HashSet<>();

    /**
     * A new device runs the app in a new process. LocalBroadcastManager's instance is kept in a
     * static: without a fresh one the services and screens of earlier tests would still receive the
     * app's broadcasts and answer them. AudioCacheService's cache maps are kept in a static too.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /**
     * With wait false, settle() no longer waits for the IntentService's worker, which goes on in
     * the background: a person does not wait for a download without end. With wait true, settle()
     * waits for it again.
     */
    void waitFor(Class<? extends IntentService> serviceClass, boolean wait) {
        if (wait) {
            leftRunning.remove(serviceClass);
        } else {
            leftRunning.add(serviceClass);
        }
    }

    private boolean isLeftRunning(Looper looper) {
        for (Class<?> serviceClass : leftRunning) {
            Service service = services.get(serviceClass);
            if ((service != null) && (ReflectionHelpers.getField(service, "mServiceLooper") == looper)) {
                return true;
            }
        }
        return false;
    }

    // ---- the ringtone flow: write-settings screen, storage permission, media store ----

    /**
     * The device's media store, where the app's sounds are added.
     */
    final MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();

    {
        // A freshly installed app may not write system settings until the person allows it.
        allowWriteSettings(false);
    }

    void allowWriteSettings(boolean allow) {
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allow ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * The person turns "modify system settings" on or off on the settings screen the app opened,
     * and comes back.
     */
    void answerSettings(boolean allow) {
        allowWriteSettings(allow);
        shadowOf(screen()).receiveResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                android.net.Uri.parse("package:" + app.getPackageName())), Activity.RESULT_CANCELED, null);
        settle();
    }

    /**
     * The person allows or denies the permissions the app last asked for; the system's answer
     * comes back as the result of its request screen.
     */
    void answerPermission(boolean allow) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        shadowOf(screen()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    /**
     * Keeps the rows the app inserts, by id from 1, and writes a row's file into the shared
     * folder its RELATIVE_PATH names, as the platform's media provider does.
     */
    static final class MediaStoreProvider extends android.content.ContentProvider {
        final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

        File file(android.content.ContentValues row) {
            return new File(new File(Environment.getExternalStorageDirectory(), row.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH)),
                    row.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        }

        private android.content.ContentValues row(android.net.Uri uri) {
            return rows.get((int) android.content.ContentUris.parseId(uri) - 1);
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            rows.add(new android.content.ContentValues(values));
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = file(row(uri));
            file.getParentFile().mkdirs();
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
