/*
 * Downloads the package of the update dialog and opens it with the system installer when it is
 * complete. The PatchInfo carries the url and the progress shared with the dialog. The task sets
 * update state 1 before it starts and 2 on failure. It saves progress after every chunk, so a
 * later run can resume with a Range request, and it moves the dialog's progress bar.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the package of the update dialog, resuming a partial one, then hands it to the installer. */
final class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final PatchInfo patch;
    private final File file;

    DownloadTask(PatchInfo patch) {
        this.patch = patch;
        this.file = new File(AnalyticsThread.getDownloadPath(patch.url));
    }

    @Override
    protected void onPreExecute() {
        AnalyticsThread.setUpdateState(patch.thread, 1);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(patch.url).openConnection();
            if (patch.resumable) {
                // Asks only for the bytes after those already saved: with 5000 downloaded the
                // header is bytes=5000-.
                connection.setRequestProperty("Range", "bytes=" + patch.downloaded + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // 200 means the server sent the whole file, so the count restarts and the file
                // below is overwritten instead of appended to.
                patch.downloaded = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            // On a 206 the content length covers only the rest: 5000 saved plus 3000 sent gives
            // 8000. An unknown length of -1 leaves the total below the final count, so the check
            // at the end fails.
            patch.totalSize = patch.downloaded + connection.getContentLength();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file, patch.downloaded > 0)) {
                // Cancelling stops between chunks; what was written and saved stays resumable.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    patch.downloaded += n;
                    // Set once bytes arrive, so the next run resumes instead of starting over.
                    patch.resumable = true;
                    AnalyticsThread.saveUpdateInfo(patch.thread, patch.url, patch.totalSize, patch.downloaded);
                    publishProgress();
                }
            }
            // Complete only when the bytes match the total, so a short read counts as a failure.
            return patch.downloaded == patch.totalSize;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs on the UI thread, where the progress bar may be touched.
        patch.thread.progressBar.setMax(patch.totalSize);
        patch.thread.progressBar.setProgress(patch.downloaded);
    }

    @Override
    protected void onPostExecute(Boolean complete) {
        // A cancelled task gets onCancelled instead of this, so this handles only a run that
        // ended.
        if (!complete) {
            AnalyticsThread.setUpdateState(patch.thread, 2);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        patch.thread.context.startActivity(intent);
        // Closing the dialog also wakes any thread waiting on its lock, through the dismiss
        // listener set in UpdateDialogRunnable.show.
        patch.thread.alertDialog.dismiss();
    }
}
