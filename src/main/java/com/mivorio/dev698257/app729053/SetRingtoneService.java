/*
 * Handles each intent on the IntentService worker thread. It reads the audio item, its asset
 * folder and the ringtone type from extras, picks the matching public directory, and copies the
 * track there under the URL's last path segment. It then registers that file as the system default
 * for the type. Any IOException or RuntimeException in these steps, including a missing item
 * extra, ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track where the device keeps ringtones, notification or alarm sounds, sets it as the
 * default sound of that type, and answers with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra names and the broadcast actions; receivers listen for PREFIX plus
     * RINGTONE_SET or ERROR.
     */
    static final String PREFIX = "com.mivorio.dev698257.app729053.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent; any type other than alarm or
        // notification also goes to the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        try {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    Uri.parse(item.url).getLastPathSegment());
            // The result of mkdirs is not checked; if the directory is missing, opening the
            // FileOutputStream throws an IOException, which is caught below.
            target.getParentFile().mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after try-with-resources has closed both streams, so the file is complete
            // when it becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent(PREFIX + "ERROR"));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, the asset path is folder plus "/" plus url, e.g. "sounds" and "a.mp3"
            // give "sounds/a.mp3"; a null or empty folder uses the url alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Downloadable items are streamed from their URL; any other non-asset item is read as a
        // local file path.
        return item.isDownloadable() ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }
}
