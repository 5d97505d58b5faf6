/*
 * Presents a playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, sending commands to a bound AudioService and mirroring its state from local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * the PlaylistManager service, whose broadcasts replace the playlist field and hand it on to the
 * player service. A second bound AudioCacheService keeps download state, which a background
 * CacheUpdateTask reconciles with the files on disk once that service connects. Services and
 * receivers are bound and registered in onStart and released in onStop. Track context menus set
 * ringtones, share text, show metadata and manage downloads, carrying the request through
 * permission prompts in two pending fields.
 */
package com.mivorio.dev625086.app601991;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar and as the adapter's row-tap and long-press
 * callback target, so the adapter reaches playTrack and onCreateTrackContextMenu through these
 * interfaces.
 */
public class Audioplayer_1588494064_85682ed864 extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.ContextMenuListener {
    /**
     * Not assigned in this class; it is passed to AdStatusHelper.getAppName when share text falls
     * back to the app name.
     */
    int requestIndex = -1;
    /**
     * Context menu group of the outstanding ringtone request (1 ringtone, 2 notification, 3
     * alarm), kept across dialogs and system screens; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track the pending request applies to; it is set and cleared
     * together with pendingRequestCode, and setRingtone receives it as its index.
     */
    private int pendingPermissionCode = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and the title text; it keeps this initial value until
     * applyToolbarTheme finds a custom or themed color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady gets a primary color other than -1, and then used as the
     * control bar background.
     */
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme derives it
     * from accentColor.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; bindServices and
     * playTrack read it to avoid binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service has been requested, so bindServices does not issue a
     * second bind while the first is in flight; onStop clears it after unbinding.
     */
    private boolean bindPending = false;
    private static boolean enabledFlag = true;

    /**
     * Only the share entries start disabled, so the share action is removed from the options menu
     * and no share item is added to track context menus.
     */
    private boolean showRingtoneOption = true, showNotificationOption = true,
            showAlarmOption = true, showShareOption = false, showShareAction = false;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing; saved in
     * instance state and compared against the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Static helper shared by all instances and read only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds share text for one item, e.g. title "T", artist "A", no album, year "Y" gives "T (A,
     * Y)", and a remote item then gets its uri appended after a space. An empty result is returned
     * unwrapped so callers can test its length and choose a fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // Without a title, the uri alone becomes the text, and only when it is non-empty;
            // otherwise the result stays empty.
            if (title == null || title.length() <= 0) {
                String trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String extra = title;
                // Parentheses are added only when at least one of artist, album or year is
                // present; each later part is prefixed with ", " so no leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    extra += " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum)
                            extra += ", " + album;
                        if (hasYear)
                            extra += ", " + year;
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear)
                            extra += ", " + year;
                    } else {
                        if (hasYear)
                            extra += year;
                    }
                    extra += ")";
                }
                // Remote tracks get their uri after the text so a shared message points at the
                // stream; the length check avoids a leading space.
                if (item.isRemote())
                    extra = (extra.length() > 0 ? extra + " " : extra) + item.uri;
                nowPlaying = extra;
            }
        }
        // Non-empty text is wrapped in the listening_to format string; an empty string passes
        // through so the caller's length check still works.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Records the pending group and position before asking, because the answer arrives later in
     * onActivityResult under request code 50, which resumes the flow through
     * requestStoragePermission; declining or cancelling clears both fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this package, whose
                                // name must match the application id for the page to target this
                                // app.
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
                                // Request code 50 is the value onActivityResult matches to resume
                                // the ringtone flow.
                                startActivityForResult(writeSettings, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so callers switch on which; back or an outside touch
     * reaches only the cancel listener, which is why callers clear the pending fields there as
     * well.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the ringtone flow: without the storage permission it shows a rationale dialog
     * when the platform asks for one, otherwise requests directly with the menu group as the
     * request code so onRequestPermissionsResult can map it back; with the permission granted it
     * sets the sound at once.
     */
    private void requestStoragePermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1588494064_85682ed864.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        } else {
            // Maps the menu group to setRingtone's type: 1 to 1, 2 to 2 and 3 to 4, the values
            // getRingtoneLabel compares against RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM; any other group does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(permissionCode, 1);
                    break;

                case 2:
                    setRingtone(permissionCode, 2);
                    break;

                case 3:
                    setRingtone(permissionCode, 4);
                    break;
            }

            // The immediate path finishes the request here, so nothing stays pending.
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * The request code echoes the menu group and the track position comes from
     * pendingPermissionCode, stored before the request was made. An empty grantResults array, as
     * after an interrupted request, is handled like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, 1);
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, 2);
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to super, so a later request cannot
        // reuse a stale position.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * On return from the write-settings page the result code is ignored and the permission is
     * checked again; when granted and both pending fields are set, the flow continues with the
     * storage permission step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1)
                    requestStoragePermission(pendingRequestCode, pendingPermissionCode);
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        // Every request code still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the view up lazily because the control bar is inflated from a stub in onCreate; a
     * missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Records statusText before touching the view, so saved state and the title checks in the
     * receivers see the text even when the view is absent; titleView is reset to null in playTrack
     * and onStop to force a fresh lookup.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Chooses accentColor from the argument or, for -1, from the text color of the toolbar theme;
     * when the theme attribute is missing the previous accentColor stays. Play, pause, previous,
     * next and the time and title texts take the accent, while the shuffle and repeat indicators
     * take iconColor, their off-state tint, until the update*Indicator methods recolor them.
     */
    private void applyToolbarTheme(int customColor) {
        // -1 means no custom color: take it from the toolbar theme
        if (customColor != -1) {
            accentColor = customColor;
        } else {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }

        // Without a toolbar theme, the indicators use the same color as the active controls.
        iconColor = accentColor;

        // The theme is looked up again to derive a dimmer inactive variant of the accent for the
        // off indicators.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Returns "audio_event", the lowercased prefix joined with the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Shuffle on tints the icon with accentColor; sequential restores the plain shuffle drawable
     * and the inactive iconColor. SRC_IN replaces the drawable's own color with the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and the service playlist separately. Shuffling
     * reorders rows, so the adapter is notified; turning shuffle off only changes the mode field
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        // The service copy is shuffled only when it does not content-equal the activity playlist,
        // or there is none, so a service list matching the one just shuffled is left as it is.
        Playlist svcPl = audioService != null ? audioService.getPlaylist() : null;
        if (svcPl != null) {
            svcPl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !svcPl.contentEquals(playlist) : true)) {
                svcPl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The enum name is stored synchronously with commit and read back by loadShuffleMode
        // through valueOf, so renaming an enum constant would break stored preferences.
        SharedPreferences.Editor ed = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            ed = prefs.edit();
        if (ed != null) {
            ed.putString(PLAYLIST_MODE_PREFS_KEY, shuffleMode.name());
            ed.commit();
        }

        // Menu selections pass null and get no toast; the indicator button passes a message.
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in tint, accent versus
     * iconColor; ONE_TRACK switches to the repeat-one drawable with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while the activity playlist's field is set
     * directly; the name is then persisted under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences.Editor ed = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            ed = prefs.edit();
        if (ed != null) {
            ed.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
            ed.commit();
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and afterwards
     * only its text is replaced before show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary color of -1 leaves the control bar background untouched; the scrim color becomes
     * the custom accent, and -1 there makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int scrimColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout playerControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
                playerControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(scrimColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494064_85682ed864_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Private preferences file holding the shuffle and repeat modes; scroll position and player
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before API level 23 writing system settings needs no runtime grant, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as having cellular service; PHONE_TYPE_NONE marks a device
     * without a voice radio. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasCellularService() {
        boolean hasCellular = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasCellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasCellular;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so setRingtone callers must pass one of them.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int resId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, index valid, not a live stream,
     * and for the ringtone type a cellular radio; only then hands item, folder and type to
     * SetRingtoneService, which does the actual work. Every failure shows a long toast instead.
     */
    private void setRingtone(int index, int ringtoneType) {
        String message;
        boolean storageMounted = isExternalStorageMounted();

        if (storageMounted) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem selItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (selItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasCellular = hasCellularService();
                        // A ringtone needs a phone, so on devices without one only notification
                        // and alarm sounds can be set.
                        if (!hasCellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", selItem);
                        svcIntent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                }
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty, so
     * CacheUpdateTask treats such entries as having no file.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background reconciliation of cache entries against the playlist and the playing state; the
     * activity field must be set before execute, as cacheServiceConnection does. The result is a
     * Boolean telling onPostExecute whether the list must be redrawn.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Back-reference read from the background thread; all activity fields used there are read
         * without synchronization.
         */
        Audioplayer_1588494064_85682ed864 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean makeChanges = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // A downloaded entry keeps its flag only while its file is still on disk.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                int playlistItemCount;
                if (activity.audioService != null) {
                    // isPlaying means the service plays this activity's playlist; otherwise
                    // svcItem is an empty placeholder, and matchesSvc is only acted on together
                    // with isPlaying.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem svcItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    playlistItemCount = activity.playlist.size();

                    // Cancellation is checked per track so the cancel issued in onStop ends the
                    // loop promptly.
                    for (int i = 0; i < playlistItemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            String url = plItem.uri;
                            boolean matchesSvc = plItem.isSameTrack(svcItem);
                            boolean isCached = activity.audioCacheService.contains(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean cacheWasFound =
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheWasFound) {
                                        activity.audioCacheService.setComplete(url, false);
                                        makeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheWasFound =
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheWasFound) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    makeChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, a QUEUED entry for a cacheable non-live
                                // track is downloaded again. Otherwise a PLAYING or STREAMING
                                // state left on a track the service is not currently playing is
                                // reset to STOPPED.
                                if (!(downloadAllowed
                                        && state == CacheItem.CacheState.QUEUED)) {
                                    if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!isPlaying || !matchesSvc)) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        makeChanges = true;
                                    }
                                } else {
                                    if (plItem.isCacheable() && !plItem.type.isLiveStream())
                                        activity.audioCacheService.download(plItem.uri);
                                }
                            }

                            // The row for the track the service plays takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED when paused, and
                            // nothing changes when it is stopped.
                            if (isPlaying && matchesSvc) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    makeChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    makeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the file-existence checks run, since no playing state
                    // can be compared.
                    playlistItemCount = activity.playlist.size();

                    for (int i = 0; i < playlistItemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            String url = plItem.uri;
                            boolean isCached = activity.audioCacheService.contains(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheWasFound =
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheWasFound) {
                                        activity.audioCacheService.setComplete(url, false);
                                        makeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheWasFound =
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheWasFound) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    makeChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed into a Boolean for onPostExecute.
            return makeChanges;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast is sound because doInBackground returns a boolean on every path.
            boolean madeChanges = (Boolean) result;

            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled()
                    && madeChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created each time the cache service connects and cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * player's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name, so the sender must put a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Paused: the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    // Playing: refreshPlaybackUi reloads duration and position and schedules
                    // progressUpdater again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Preparing: the title comes from the service, pause shows, and progress and
                    // elapsed time are reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // Stopped clears the title unless it already shows no_track, so that
                        // placeholder text survives a stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can show their per-track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum set from getDuration
                    // in refreshPlaybackUi, and TimeFormat renders it as text.
                    int seekPos = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String updatedText = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked when the service is
                // stopped and the title is not already no_track, matching the Stopped handling
                // above.
                if (updatedText == null || updatedText.length() == 0)
                    updatedText = getString(R.string.no_track);
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        updatedText = "";
                }
                setTrackTitle(updatedText);
            } else if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                // Errors take over the title line; a missing message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles PlaylistManager results: a loaded or expanded playlist replaces the field, takes the
     * stored modes and goes to the service; NOT_LOADED starts expansion; an expansion error hides
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, comparing the service playlist with the
                // old one; a service without a playlist counts as playing so it receives the new
                // list.
                boolean isPlaying = audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs(playlist);
                // The modes from preferences win over whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1588494064_85682ed864_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; the expanded branch skips this
                    // because the expand request asks the manager to save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state =
                                audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored to load, so the playlist is built again from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1588494064_85682ed864_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status name is parsed with valueOf, so an unknown name throws; only
                    // ERROR_EXPANDING needs UI work, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void expandInto(Playlist newPlaylist) {
        // Both callers assign the field before calling, so playlist and newPlaylist are the same
        // object here. When the service holds a different list, the early return leaves it alone
        // unless isSameAs matches; then the service's current track is located in the new list,
        // first by its index, then by item, then by uri, e.g. index 3 holding another item while
        // indexOf finds the track at 5 selects 5. A service without a playlist simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.prepareComparison();
                if (!svcPl.contentEquals(playlist)) {
                    if (!svcPl.isSameAs(newPlaylist))
                        return;

                    int index = svcPl.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(svcPl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            index = newPlaylist.indexOf(svcItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(svcItem.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Carries the service's playback state onto the new list so rows and saved state
                // show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition 0 makes the next start of the handed-over list begin at the track
            // start.
            audioService.startPosition = 0;
        }
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it still refers to the service
     * after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Order on connect: refresh the UI, start blinking if paused, then reconcile playlists, and
     * finally run any autoplay request that arrived before the service existed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder asb = (ServiceBinder) service;
            // The binder holds a reference that may yield null, which is why the following code
            // checks audioService again.
            audioService = (AudioService) asb.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state =
                        audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPl = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's without
                // auto-start, so connecting never starts playback by itself.
                if (svcPl == null || svcPl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist the activity adopts the service's
                    // instance and hands it to the adapter, so both share one current index and
                    // state.
                    if (playlist.isSameAs(svcPl)) {
                        playlist = svcPl;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPl);
                    }
                }

                // A track index from the launching intent takes priority; otherwise a pending
                // autoplay starts track 0. Both requests are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because getShuffleMode and getRepeatMode may fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Selects the shared cache store and merges this activity's own cache file into it before
     * starting CacheUpdateTask, so the task sees the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder asb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) asb.serviceReference.get();
            cacheBound = true;

            audioCacheService.select("audio_cache.dat");
            audioCacheService.loadForMerge("Audioplayer_1588494064_85682ed864_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audioplayer_1588494064_85682ed864.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // metadataLoader is dropped together with the cache binding.
            cacheBound = false;
            metadataLoader = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private StreamMetadataTask metadataLoader;
    /**
     * Remembers a request to expand the refresh action made before the options menu existed; saved
     * in instance state so a spinner survives rotation.
     */
    private boolean progressWhenReady;
    /**
     * Uri compared by isNewHtml to skip the stream metadata loader; saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that PlaylistManager must load or expand;
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both service and playlist exist; cleared on every autoplay
     * decision.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is created and whenever the refresh action was removed, so
     * showRefreshItem must tolerate null.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh action in the menu; true for expandable playlists and restored from
     * instance state.
     */
    private boolean needRefreshAction;

    /**
     * The list shown by the adapter; after onServiceConnected or a playlist handover it can be the
     * same instance the service plays.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean timeBlinkVisible = false;

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it runs while playback
     * is paused.
     */
    private BlinkTimer timeBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /**
     * Stops blinking and forces the time visible so it is never left hidden mid-blink; nothing
     * happens before the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the seek bar lazily since onStop clears the field; the text resets even when the
     * bar is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Central guard used by the receivers, controls and seek listener: true only when the service
     * is bound and plays a playlist isSameAs this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Polls the service once a second while it plays, rescheduling itself on the seek bar; it
     * stops when the service stops playing or the seek bar is gone. A position of -1 means unknown
     * and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int playPos = audioService.getCurrentPosition();
                if (playPos != -1) {
                    seekBar.setProgress(playPos);
                    setCurrentTimeText(TimeFormat.format(playPos));
                } else {
                    seekBar.setProgress(playPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Pause shows only when playback is on and the service plays this playlist; in every other
     * case play shows, so the two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set from the bind result in bindServices and by the connection callback; cleared in onStop
     * and on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The trackInfo fields hold what the info dialog shows; they are filled by metadata results,
     * rendered in onPrepareDialog and saved in instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is up, and restored
     * from saved state to restart the fetch.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    /**
     * Current metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Track index requested by the launching intent; -1 means none, and it is consumed by
     * refreshPlaylistAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Inflates and wires the control bar first, then restores saved state, reads autoplay intent
     * extras and finally obtains the playlist, either by asking PlaylistManager or by building it
     * straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588494064_85682ed864_activity_title);

        // NO_ID keeps the inflated root's own layout id instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, letting RecyclerView skip relayout of its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A shown info dialog or a metadata fetch in progress both count as restoring track
            // info, which affects the playlist load age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track; the playlist code or service connection acts on
            // it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, a new request is not issued; its broadcasts will
        // deliver the playlist.
        if (!Audioplayer_1588494064_85682ed864_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588494064_85682ed864_track_types,
                    R.array.Audioplayer_1588494064_85682ed864_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for a stored playlist no older than 86400000 ms, 24 hours, or 0 when the
                // track info dialog is being shown or restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Playlists that need no expansion are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.contentId = "Audioplayer_1588494064_85682ed864/playlist_27";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audioplayer_1588494064_85682ed864_track_files,
                        R.array.Audioplayer_1588494064_85682ed864_track_titles,
                        R.array.Audioplayer_1588494064_85682ed864_track_descriptions,
                        R.array.Audioplayer_1588494064_85682ed864_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // restored from saved state.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588494064_85682ed864_track_types,
                        R.array.Audioplayer_1588494064_85682ed864_track_files);

            if (Audioplayer_1588494064_85682ed864_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the accent from the toolbar theme until a swatch color arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Re-fetches the seek bar each call. When the service plays this playlist the bar is enabled
     * and, once the service is prepared, filled with duration, position and times, with progress
     * polling scheduled while playing; otherwise every control falls back to the idle no_track
     * state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!(audioService == null || !isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it is no_track, so an error message set by the receiver stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    String currTime;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currTime = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currTime = "0:00";
                    }
                    setCurrentTimeText(currTime);

                    // A duration of -1 means unknown and shows 0:00.
                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag in every case with a bound service.
                        if (fromUser
                                && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                // The list is redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";

    /**
     * Binds the audio service with the START action and player type 0 once per start; cacheBound
     * takes the bind result, so a failed cache bind is retried on the next onStart.
     */
    private void bindServices() {
        Intent svcIntent;

        if (!serviceBound && !bindPending) {
            bindPending = true;
            svcIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.START",
                    null, this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * The manager service loads the stored JSON playlist no older than maxAgeMillis and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent plmIntent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588494064_85682ed864_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_85682ed864_playlist.json");
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plmIntent);
    }

    /**
     * Seeds the manager's current playlist with one built from an expander carrying content id,
     * source, modes and owner but no tracks, then passes the resource ids to expand from; the
     * manager saves afterwards. The spinner shown here is hidden on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent plmIntent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588494064_85682ed864_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494064_85682ed864/playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audioplayer_1588494064_85682ed864_PlaylistManager.setCurrentPlaylist(expander.build());
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588494064_85682ed864_track_files);
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588494064_85682ed864_track_titles);
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494064_85682ed864_track_descriptions);
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494064_85682ed864_track_types);
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_85682ed864_playlist.json");
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);

        showRefreshItem();
    }

    /**
     * Defaults to the first row when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, turning -1 (no row fully visible) into 0, plus the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads the stored enum name with SEQUENTIAL as default; valueOf throws for an unknown stored
     * name. It returns null only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFS_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFS_KEY,
                    Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Stored preferences take priority; the playlist, then the service, then SEQUENTIAL are
     * consulted only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same priority as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Creates the adapter once with this activity as both listeners and afterwards only swaps its
     * playlist. Autoplay runs only with a bound service, and only when it is stopped or paused on
     * another playlist; otherwise onServiceConnected handles the request later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588494064_85682ed864));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                // The explicit track request is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Selects the index in the playlist and takes the item from the adapter, returning early when
     * there is none. The service then gets the playlist and a play action with the index; with no
     * bound connection the same intent is used to bind, otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                (adapter != null)
                        ? adapter.getItem(index)
                        : null;
        if (selectedItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent plmIntent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588494064_85682ed864_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_85682ed864_playlist.json");
        Audioplayer_1588494064_85682ed864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plmIntent);
    }

    /**
     * Scroll position is read from the live dialog only while it is shown; otherwise no scroll
     * value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView
                    .findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the menu not yet created, the request stays in progressWhenReady so onCreateOptionsMenu
     * expands the action later.
     */
    private void showRefreshItem() {
        progressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    /**
     * The flag is cleared even without a menu item so a later menu creation does not show the
     * spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Share is kept only as an action when showShareAction is set; the refresh item is kept only
     * when needRefreshAction is set, and a deferred spinner request is honoured once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the current modes; any shuffle mode other than
     * SEQUENTIAL maps to the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu item = shuffleModeItem.getSubMenu();
            if (item != null) {
                int currentShuffleModeId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem selectedItem = item.findItem(currentShuffleModeId);

                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu item = repeatModeItem.getSubMenu();
            if (item != null) {
                int currentRepeatModeId;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        currentRepeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentRepeatModeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        currentRepeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = item.findItem(currentRepeatModeId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    boolean showingTrackInfo;

    /**
     * The progress dialog's cancel stops the metadata task and removes the dialog so the next
     * showDialog builds and prepares it again. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and for scroll capture; OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return dialog;

            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Track info: each of artist, album, year, stream info and description shows its heading,
     * divider and text only when the value is non-empty. Getting track info: this is where the
     * metadata load actually starts, since onContextItemSelected only sets gettingTrackInfo and
     * calls showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the content
                            // height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                final AudioItem requestedItem = gettingTrackInfo;
                if (requestedItem != null) {
                    // Live streams use the stream metadata loader unless their uri equals
                    // lastBadHtml; then the dialog opens at once with an empty result and shows
                    // only title and description.
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewHtml(requestedItem.uri)) {
                            gettingTrackInfo = requestedItem;
                            MetadataTask.Listener listener = new AudioPlayerActivityDetailsListener(this, requestedItem);
                            StreamMetadataTask loader = new StreamMetadataTask(listener);
                            infoTask = loader;
                            loader.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, LoadResult.empty());
                        }
                        break;
                    }

                    gettingTrackInfo = requestedItem;
                    // Posts to the handler so dialog changes run on the main looper whichever
                    // thread delivers the result; an empty metadata title falls back to the item's
                    // title.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onResult(LoadResult result) {
                            final String title = result.getTitle(), album = result.getAlbum(), artist = result.getArtist(), year = result.getYear();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                        trackInfoTitle = (title != null && title.length() > 0)
                                                ? title
                                                : requestedItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (requestedItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;

                        try {
                            String fileName = requestedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins folder and file, e.g. folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri
                            // alone.
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(requestedItem, null);
                                    }
                                });
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        infoTask = localTask;
                        localTask.execute(new String[]{requestedItem.uri});
                    }
                } else {
                    // Without an item to fetch, the progress dialog just removes itself.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Context items carry the playlist position as item id and the action as group id; an id of -1
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int menuType = item.getGroupId();
        switch (menuType) {
            // Ringtone, notification and alarm share one flow: with write-settings access the
            // storage permission step follows at once, otherwise the write-settings prompt comes
            // first; both record group and position for the later callbacks.
            case 1:

                if (!showRingtoneOption)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
                break;

            case 2:

                if (!showNotificationOption)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
                break;

            case 3:
                if (!showAlarmOption)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
                break;

            // Share uses the item's own text, or the app name in the listening_to format when the
            // item yields no text.
            case 4: {
                if (!showShareOption)
                    break;

                int errorMsg = -1;
                Intent intent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        String message = buildNowPlayingText(selectedItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to,
                                    AdStatusHelper.getAppName(this, requestIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else
                        errorMsg = R.string.error_could_not_get_selected_item;
                } else
                    errorMsg = R.string.error_no_playlist;

                if (errorMsg != -1)
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG)
                            .show();

                if (intent != null)
                    startActivity(intent);
            }
            break;

            // Setting gettingTrackInfo before showDialog lets onPrepareDialog pick the item and
            // start the load.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            // Download-then-play: a PLAY intent with position, playlist id, manager prefix and
            // title, plus a PendingIntent able to reload the playlist, is wrapped as a
            // PendingIntent the cache service fires after the download. Fresh IdGenerator request
            // codes keep each PendingIntent distinct from earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null
                            && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {
                        int id = IdGenerator.next();
                        Playlist plForSvc = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                        if (plForSvc != null)
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", plForSvc.id);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588494064_85682ed864_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", title);

                        Intent playlistLoadIntent =
                                Audioplayer_1588494064_85682ed864_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1588494064_85682ed864_playlist.json");
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent starts it with the same autoplay data.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_85682ed864");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with no autoplay, for cacheable non-live tracks.
            case 12:

                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {

                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

                            if (audioCacheService == null) {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else
                                audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:

                if (playlist != null) {

                    if (audioCacheService != null) {

                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_85682ed864");
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Restart: the playing track seeks to zero; for any other row only the cached position
            // is reset, and the list redraws in either case.
            case 18: {
                boolean uiNeedsRefresh = false;

                if (audioService != null
                        && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        uiNeedsRefresh = true;

                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        uiNeedsRefresh = true;
                    }

                    if (uiNeedsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes the cached copy directly or through a DELETE intent when the cache service
            // is unbound.
            case 19:

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else
                            audioCacheService.deleteCache(selectedItem.uri);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their option flag is off, so those items are
        // consumed without action.
        return true;
    }

    /**
     * Adds only groups 1 to 4 and 6, matching the cases in onContextItemSelected, with the
     * position as item id; the ringtone entry also requires a cellular radio, and an invalid
     * position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null
                || !playlist.isValidIndex(position))
            return;

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (showRingtoneOption
                && hasCellularService())
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        if (showNotificationOption)
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (showAlarmOption)
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (showShareOption)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_85682ed864");
    }

    /**
     * True for any non-null uri other than lastBadHtml; null yields false, which routes the item
     * to showTrackInfo without a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null
                && (!html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state and posts the dialog work to the main looper. With a real result the
     * title gains the song title after a blank line and stream status, listener counts and bitrate
     * become the stream section; a null or empty result shows the item title only. Artist, album
     * and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    String shoutcastInfo = "";
                    if (result != null
                            && result != LoadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? item.title + lineSep + lineSep
                                + result.getSongTitle()
                                : item.title;
                        // A non-zero streamStatus selects the online text, zero the offline text.
                        shoutcastInfo = getString((result.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle entries always fall through to the base class after switching mode; repeat entries
     * are handled only with a playlist. Share prefers the service's prepared track, then the
     * playlist's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494064_85682ed864");
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    handled = false;
                break;

            case R.id.share:
                String nowPlaying = "";
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote())
                        nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying)
                                + ai.uri;
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(ai);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                            AdStatusHelper.getAppName(this, requestIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds both services and registers each receiver once with the local broadcast manager, so
     * only in-process broadcasts arrive; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        bindServices();

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: EXPANDED in the manager status triggers expansion again,
     * SAVED a load accepting data up to 86400000 ms (24 hours) old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus pmStatus =
                    Audioplayer_1588494064_85682ed864_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (pmStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and current track on every pause so restoreScrollPosition finds
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, stops the cache task,
     * unbinds, unregisters the receivers and drops cached views so the next start looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audioplayer_1588494064_85682ed864_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a pending bind too. bindPending is cleared so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * The metadata task is cancelled before teardown so no late result touches a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Created in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Play hands the activity playlist to the service and starts at its current index, 0 without a
     * playlist. Previous and next command the service only when it plays this playlist, otherwise
     * they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_85682ed864");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // persisted and announced by a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
