/*
 * Runs as a foreground service that works through a queue of image categories from mCons,
 * downloading each category's missing images, encrypting them to .ds files and storing their paths
 * in the OfflineGallery database. onCreate posts the ongoing notification and calls
 * setCurrentListItem, which picks one category and starts the setJsonForDownload thread to find
 * rows whose encrypted file is absent or not recorded. That queue goes, on the main thread, to
 * downloadFiles, which fetches it in batches of five on worker threads. A finished or already
 * complete category is removed and setCurrentListItem runs again until the queue empties and the
 * service stops itself.
 */
package in.ixradex.discover_branding;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Categories are handled one at a time, because setCurrentListItem only selects an item while
 * currentListItem is null, and the fields below are shared by the main thread and the worker
 * threads.
 */
public class DSOfflineGallery extends Service
{
    //constants
    private static final String TAG = "DS_OFFLINE_GLRY";

    //var declaration
    /**
     * 1. Check if list and current category is null.
     * 2. If not null start new category download.
     *          a. Set JSON to download
     *          b. Download files
     *          c. If download complete call setCurrentListItem
     *          if any error exit the service
     * 3. If category is null stop service
     *      a. Get ArrayList downloadedList and remove the current category item and call this method again
     */

    ArrayList<getImagesList> downloadList = null;
    /**
     * The category in progress; while it is non-null setCurrentListItem selects nothing else, and
     * it is cleared only when the category is finished or found to need nothing.
     */
    getImagesList currentListItem = null;
    /**
     * Entries of id, name, url and category for the current category, filled by setJsonForDownload
     * and read by index count in downloadFiles.
     */
    JSONArray jsonForDownload;
    String dir = "offlineGallery";
    Context context;
    String parentCategory = null;
    JSONArray downloadedJson = new JSONArray();
    ArrayList<getImagesList> downloadedList;
    ExtraFunctions functions;
    /**
     * count is the index of the next entry in jsonForDownload to fetch; totalFiles is that queue's
     * length, also shown in the notification title.
     */
    int count = 0, totalFiles =  0;
    /**
     * Name and position of the current category, passed to mCons.setDownloaded and used as the
     * folder name under category.
     */
    String cat = null;
    int position = -1;
    /**
     * Exclusive end index of the current batch in downloadFiles; it starts at 5, grows by 5 after
     * each batch and is capped at totalFiles.
     */
    private int maxDownload = 5;
    NotificationManager nm;
    NotificationCompat.Builder notification;
    OfflineGallery gallery = null;
    /**
     * Cursor over the category's rows; setJsonForDownload queries only while this is null or
     * closed.
     */
    Cursor images = null;
    Intent intent = null;
    int flags = -1;
    int startId = -1;

    /**
     * Binding is not offered, so the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The foreground notification is posted before any work, then setCurrentListItem is called
     * directly, so the queue is first read at creation rather than per start request.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.w("DS_FOREGROUND", "ON CREATE");
        context = this;

        functions = new ExtraFunctions(context);
        // nm is kept so downloadFiles can replace this notification with progress updates.
        nm = functions.createServiceChannel(this, "OFFLINE GALLERY CHANNEL");

        jsonForDownload = new JSONArray();
        gallery = new OfflineGallery(context);


        // Paired with setForegroundServiceWorking(false), which this class calls before each of
        // its stopSelf calls.
        mCons.setForegroundServiceWorking(true);
        downloadList = mCons.getDownloadList();

        Intent notificationIntent = new Intent(this, GetImages.class);
        // Tapping the notification opens GetImages with the list from mCons; the progress updates
        // rebuild this intent with the list wrapped in getImagesListWrapper.
        notificationIntent.putExtra("childList", mCons.getForForegroundPendingIntent());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        notification = new NotificationCompat.Builder(context, "OFFLINE_GALLERY_SERVICE_NOTIFICATION_CHANNEL")
                .setContentTitle("Getting files to download")
                .setSmallIcon(R.mipmap.ic_logo)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(totalFiles, 0, false)
                .setContentText("download is starting...")
                .setContentIntent(pendingIntent);
        // Id 1 is reused by nm.notify in downloadFiles, so progress updates replace this
        // notification instead of adding new ones.
        startForeground(1, notification.build());

        setCurrentListItem();
    }

    /**
     * Chooses the next category or stops the service when none remains; called from onCreate and
     * again on the main thread after each category is finished or skipped.
     */
    void setCurrentListItem()
    {
        // A non-empty list from mCons replaces the held one; otherwise the held list, with
        // finished items already removed, is kept.
        if(mCons.getDownloadList()!=null && mCons.getDownloadList().size()>0) downloadList = mCons.getDownloadList();
        if(downloadList!=null && downloadList.size()>0)
        {
            Log.w("DS_FOREGROUND_DLIST", "Size : "+downloadList.size());
            // Only the first non-null item is taken, and only when no category is in progress; the
            // break leaves the rest for later calls.
            for(getImagesList item : downloadList)
            {
                if(item!=null && currentListItem==null)
                {
                    currentListItem = item;
                    cat = item.getGetGetImagesText();
                    position = item.getPosition();
                    Log.w("DS_FOREGROUND_Current", "CATEGORY "+cat+" | Position: "+position);

                    //Download the files here
                    setJsonForDownload setJson = new setJsonForDownload();
                    // The database query runs off the main thread; that thread posts back to the
                    // main looper to start the downloads.
                    setJson.start();
                    break;
                }
            }
            // Still null here means the list held no non-null entry, so the last category is
            // reported and the service stops.
            if (currentListItem == null)
            {
                mCons.setDownloaded(position, cat);
                cat = null;
                position = -1;
                mCons.setForegroundServiceWorking(false);
                Log.w("DS_FOREGROUND_STOP", "NOW STOPPED - CATEGORY NOT FOUND");
                stopSelf();
            }
        }else
        {
            mCons.setDownloaded(position, cat);
            mCons.setForegroundServiceWorking(false);
            Log.w("DS_FOREGROUND_STOP", "NOW STOPPED");
            stopSelf();
        }
    }

    /**
     * A start request adds no work; the queue is read from mCons in onCreate and
     * setCurrentListItem.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent==null) this.intent = intent;
        if(flags==-1) this.flags = flags;
        if(startId==-1) this.startId = startId;

        Log.w("DS_FOREGROUND", "ON START");
        return Service.START_STICKY;    //START_STICKY asks the system to recreate the service after it has been killed.
    }

    @Override
    public void onDestroy()
    {
        Log.w("DS_FOREGROUND", "ON DESTROY");
        super.onDestroy();
    }

    /**
     * Builds jsonForDownload on a background thread, then decides on the main thread whether to
     * download the category or skip it.
     */
    class setJsonForDownload extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // A fresh array, so entries of the previous category are not carried over.
            jsonForDownload = new JSONArray();
            setJsonForDownload();
            new Handler(context.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (jsonForDownload != null && jsonForDownload.length() > 0)
                    {
                        // Batches hold at most five files; a smaller queue shrinks the first batch
                        // to its size, e.g. 3 files give maxDownload 3 and a single batch.
                        totalFiles = jsonForDownload.length();
                        if(totalFiles < 5) maxDownload = totalFiles;
                        downloadFiles();
                    } else
                    {
                        // Nothing is left to fetch for this category. It is taken off the queue
                        // and cleared so setCurrentListItem can move to the next one.
                        Toast.makeText(context, "Category " + cat + " already downloaded", Toast.LENGTH_SHORT).show();
                        // The item's index goes to mCons.removeDownloaded, and the value it
                        // returns is what is removed from downloadList.
                        downloadList.remove(mCons.removeDownloaded(downloadList.indexOf(currentListItem)));
                        currentListItem = null;
                        cat = null;
                        position = -1;
                        setCurrentListItem();
                    }
                }
            });

        }
    }

    /**
     * Fetches entries count up to maxDownload of jsonForDownload on a new thread, then on the main
     * thread either starts the next batch or finishes the category.
     */
    private void downloadFiles()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each pass handles one entry; the caught failures stay inside the loop, so count
                // still advances and one bad file does not end the batch.
                while (count < maxDownload)
                {
                    try
                    {

                        File directory = functions.getExternalDirectory(context, Environment.DIRECTORY_PICTURES, ".images");
                        if (!directory.exists())
                        {
                            boolean status = directory.mkdirs();
                            if (!status)
                            {
                                Log.w(TAG, "doInBackground: Directory not created!: " + directory);
                            }
                        }
                        File direct = new File(directory, "category");
                        if (!direct.exists())
                        {
                            boolean status2 = direct.mkdirs();
                            if (!status2)
                            {
                                Log.w(TAG, "doInBackground: Directory not created!: " + direct);
                            }
                        }

                        // count indexes the queue; an index past its end throws JSONException,
                        // caught below.
                        JSONObject obj = jsonForDownload.getJSONObject(count);
                        File offlineDir = new File(direct, cat);
                        if(!offlineDir.exists())
                        {
                            if(!offlineDir.mkdirs()) Log.w("DS_FOREGROUND_DIR_ERROR", "FILES DIRECTORY NOT CREATED!");
                            else
                            {
                                // A .nomedia file is made only when the folder is newly created,
                                // marking it to be skipped by Android's media scanner.
                                File nomedia = new File(offlineDir, ".nomedia");
                                if(!nomedia.exists()) nomedia.createNewFile();
                                Log.w("DS_FOREGROUND_DIR", "FILES DIRECTORY CREATED SUCCESSFULLY");
                            }
                        }else Log.w("DS_FOREGROUND_DIR", "FILES DIRECTORY IS AVAILABLE!");

                        // The plain download and its .ds copy share the name after the URL's last
                        // slash; setJsonForDownload checks for the same .ds name in the same
                        // folder.
                        File localFile = new File(offlineDir, getFileName(obj.getString("url")));
                        File encLocalFile = new File(offlineDir, getFileName(obj.getString("url"))+".ds");

                        // Leftovers of an earlier attempt are deleted so the new download and
                        // encryption start from fresh files.
                        if(localFile.exists())
                        {
                            if(!localFile.delete()) Log.w("DS_FOREG_FILE_ERROR", "FILE EXISTS AND CANNOT BE DELETED!");
                            else Log.w("DS_FOREG_FILE_ERROR", "FILE EXISTS AND DELETED!");
                        }
                        if(encLocalFile.exists())
                        {
                            if(!encLocalFile.delete()) Log.w("DS_FOREG_FILE_ERROR", "FILE EXISTS AND CANNOT BE DELETED!");
                            else Log.w("DS_FOREG_FILE_ERROR", "FILE EXISTS AND DELETED!");
                        }

                        URL url = new URL(obj.getString("url"));

                        URLConnection connection = url.openConnection();
                        // getContentLength returns -1 when the server sends no length, which makes
                        // the progress bar indeterminate below.
                        int fileLength = connection.getContentLength();

                        // download the file
                        InputStream input = connection.getInputStream();
                        FileOutputStream output = null;
                        try
                        {
                        output = new FileOutputStream(localFile);

                        // 8 KB chunks; progressBytes is the running total used for the percentage.
                        byte data[] = new byte[8*1024];
                        long progressBytes = 0;

                        int read;
                        while ((read = input.read(data)) != -1)
                        {
                            progressBytes += read;
                            final long finalProgressBytes = progressBytes;
                            // Notification work is posted to the main thread for each chunk; e.g.
                            // 50,000 of 200,000 bytes shows 25 percent.
                            new Handler(context.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        Intent notificationIntent = new Intent(DSOfflineGallery.this, GetImages.class);
                                        notificationIntent.putExtra("childList", new getImagesListWrapper(mCons.getForForegroundPendingIntent()));
                                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                                notificationIntent, 0);

                                        // The remaining count includes the current file: with
                                        // totalFiles 12 and count 4 it reads 8 images are
                                        // remaining.
                                        notification.setContentTitle(cat+" "+totalFiles+" images to download").setProgress(100, fileLength > 0 ? (int) (finalProgressBytes * 100 / fileLength) : 0, fileLength <= 0).setContentIntent(pendingIntent)
                                                .setContentText((totalFiles - count) + ((totalFiles - count) > 1 ? " images are" : " image is") + " remaining.");
                                        nm.notify(1, notification.build());
                                    }catch(Exception e)
                                    {
                                        Log.w("DS_FOREGROUND_NOTIFY", ""+e);
                                    }
                                }
                            });
                            output.write(data, 0, read);
                        }
                        // Encryption reads the plain file and writes the .ds file with the key
                        // from mCons; exceptions other than the three caught here pass the finally
                        // and reach the outer handlers.
                        try
                        {
                            DSENCRYPT ds_encrypt = new DSENCRYPT();
                            ds_encrypt.encryptFile(localFile.toString(), encLocalFile.toString(), mCons.getMcrypt_Key());
                        } catch (NoSuchPaddingException e)
                        {
                            Log.w("DS_OFFLINE_GALLERY_ENC", "Error: NoSuchPaddingException - " + e);
                        } catch (NoSuchAlgorithmException e)
                        {
                            Log.w("DS_OFFLINE_GALLERY_ENC", "Error: NoSuchAlgorithmException - " + e);
                        } catch (InvalidKeyException e)
                        {
                            Log.w("DS_OFFLINE_GALLERY_ENC", "Error: InvalidKeyException - " + e);
                        } finally
                        {
                            // The plain file is deleted whether or not encryption succeeded,
                            // leaving only the .ds file on disk.
                            if (localFile.exists()) localFile.delete();
                        }

                        // flushing output
                        output.flush();
                        } finally
                        {
                            if (output != null) output.close();
                            input.close();
                        }
                        // A missing .ds file also has length 0, so a failed encryption reaches the
                        // IOException handler, the database row is not updated and the entry is
                        // queued again next time.
                        if (encLocalFile.length() == 0) throw new IOException("Encrypted file not created: " + encLocalFile);

                        obj.put("offline", localFile.toString());
                        try
                        {
                            // The stored path is the .ds file's, which setJsonForDownload compares
                            // against to treat a row as done.
                            SQLiteDatabase db = gallery.getWritableDatabase();
                            if (db.isOpen())
                            {
                                ContentValues values = new ContentValues();
                                values.put("OFFLINE", encLocalFile.toString());
                                // The row is matched by the id read in setJsonForDownload; zero
                                // updated rows is only logged.
                                int update = db.update(OfflineGallery.TABLE_IMAGES, values, "_ID = ?", new String[]{String.valueOf(obj.getInt("id"))});
                                if (update > 0)
                                {
                                    Log.w("DS_DSOFFLINE_UPDATED", "" + obj);
                                } else
                                {
                                    Log.w("DS_DSOFFLINE_NO_UPDATED", "" + obj);
                                }
                                db.close();
                            } else
                            {
                                Log.w("DS_DSOFFLINE_UPDATED", "ERROR: DB IS NOT OPENED!");
                            }
                        } catch (SQLiteException e)
                        {
                            Log.w("DS_DSOFFLINE_SQL", "ERROR: " + e);
                        }

                    } catch (OutOfMemoryError error)
                    {
                        error.printStackTrace();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    } catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Reached after success or any of the caught failures, so a failed entry is
                    // skipped for this run.
                    count++;
                }

                // After 300 ms on the main thread the batch end moves forward; with 12 files the
                // ends are 5, 10, then 15 capped to 12, and count reaching 12 finishes the
                // category.
                new Handler(context.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        maxDownload += 5;
                        if(totalFiles<maxDownload) maxDownload = totalFiles;

                        // count equals the capped end only once every entry has been tried;
                        // otherwise the new end lies past count and another batch runs.
                        if(count==maxDownload)
                        {
                            // Batch state is reset before the next category is chosen.
                            count = 0;
                            maxDownload = 5;
                            mCons.setDownloaded(position, cat);
                            downloadList.remove(mCons.removeDownloaded(downloadList.indexOf(currentListItem)));
                            currentListItem = null;
                            setCurrentListItem();
                        }else downloadFiles();
                    }
                }, 300);
            }
        }).start();
    }

    /**
     * Removes the element at _position in place and returns true; a copy without that index is
     * built first, and its shorter length shows _position was in range. E.g. length 4 with
     * _position 2 removes one element, _position 7 returns false. Null or empty input shows a
     * toast and returns false.
     */
    boolean removeFromJsonArray(JSONArray array, int _position)
    {
        JSONArray copy = new JSONArray();
        if(array!=null && array.length()>0)
        {
            for(int i=0; i<array.length(); i++)
            {
                if(i!=_position)
                {
                    try
                    {
                        copy.put(array.get(i));
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            if (copy.length() < array.length())
            {
                array.remove(_position);
                return true;
            }
        }else Toast.makeText(context, "Invalid/null JSONArray", Toast.LENGTH_SHORT).show();
        return false;
    }

    public static String getFileName(String url)
    {
        int indexStart = url.lastIndexOf('/'), indexEnd = url.length();
        String filename = url.substring(indexStart + 1, indexEnd);
        System.out.println("Start:" + indexStart + "\t\tEnd:" + indexEnd + "\t\tName:" + filename + "\n" + url);
        return filename;
    }

    /**
     * Stores array under key fileName in the encrypted JSON object saved as category in the
     * categories folder, replacing any earlier value for that key. An existing file is decrypted
     * and parsed first; without one a new object is started. Returns the save result, or false
     * after a JSONException.
     */
    boolean updateOfflineCategoryData(String category, String fileName, JSONArray array)
    {
        JSONObject obj;
        try
        {
            String sObj = functions.readLocalFile(category, "categories");
            if (sObj != null)
            {
                obj = new JSONObject(functions.decrypt(sObj));
                obj.put(fileName, array);
                return functions.saveOrEditLocalFile(category, "categories", functions.encrypt(obj.toString()), false);
            } else
            {
                obj = new JSONObject();             //1st JSON Obj
                obj.put(fileName, array);
                return functions.saveOrEditLocalFile(category, "categories", functions.encrypt(obj.toString()), false);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills jsonForDownload with the rows of category cat whose encrypted file still needs
     * fetching; it runs on the setJsonForDownload thread and does nothing while an earlier cursor
     * is still open.
     */
    void setJsonForDownload()
    {
        if(images==null || images.isClosed())
        {
            try
            {
                SQLiteDatabase db = gallery.getReadableDatabase();
                // exist counts rows already present and count is the row total; this local count
                // hides the field used by downloadFiles.
                int exist = 0, count = 0;

                if(db.isOpen())
                {
                    String[] projection = {"_ID", "NAME", "URL", "CATEGORY", "OFFLINE"};
                    // Rows are matched on CATEGORY equal to cat with no ORDER BY, so download
                    // order follows what the database returns.
                    images = db.query(OfflineGallery.TABLE_IMAGES, projection, "CATEGORY = ?", new String[]{cat}, null, null, null);
                    if(images!=null && images.moveToFirst())
                    {
                        count = images.getCount();

                        do
                        {
                            // Folders are created here as well, so the category folder exists
                            // before the file checks.
                            File directory = functions.getExternalDirectory(context, Environment.DIRECTORY_PICTURES, ".images");
                            if (!directory.exists() && !directory.mkdirs())
                            {
                                Log.w(TAG, "doInBackground: Directory not created - " + directory);
                            }
                            File direct = new File(directory, "category");
                            if (!direct.exists() && !direct.mkdirs())
                            {
                                Log.w(TAG, "doInBackground: Directory not created - " + direct);
                            }

                            JSONObject obj = new JSONObject();
                            File offlineDir = new File(direct, cat);
                            if(!offlineDir.exists())
                            {
                                if(!offlineDir.mkdirs()) Log.w("DS_OFFLINE_GALLERY", "Category folder is not created!\n"+offlineDir.toString());
                                else Log.w("DS_OFFLINE_GALLERY", "Category folder successfully created!\n"+offlineDir.toString());
                            }
                            // The expected .ds path, built the same way as encLocalFile in
                            // downloadFiles.
                            File localFile = new File(offlineDir, getFileName(images.getString(images.getColumnIndex("URL"))) + ".ds");
                            // A row is queued when it has no stored OFFLINE path, when its .ds
                            // file is missing, or when its .ds file exists under a different stored path.
                            if (images.getString(images.getColumnIndex("OFFLINE")) == null || !localFile.exists() || !images.getString(images.getColumnIndex("OFFLINE")).equals(localFile.toString()))
                            {
                                obj.put("id", images.getInt(images.getColumnIndex("_ID")));
                                obj.put("name", images.getString(images.getColumnIndex("NAME")));
                                obj.put("url", images.getString(images.getColumnIndex("URL")));
                                obj.put("category", images.getString(images.getColumnIndex("CATEGORY")));
                                jsonForDownload.put(obj);
                                Log.w(TAG, "setJsonForDownload: add to download: " + obj);
                            } else if (images.getString(images.getColumnIndex("OFFLINE")) != null || (localFile.exists() && images.getString(images.getColumnIndex("OFFLINE")).equals(localFile.toString())))
                            {
                                // Every row not queued lands here, since a false first test means
                                // OFFLINE is non-null.
                                exist++;
                                Log.w(TAG, "setJsonForDownload: Image already exists: " + localFile);
                            }
                        }while(images.moveToNext());
                    }else Log.w(TAG, "setJsonForDownload: Images not found for "+cat);

                    db.close();
                } else
                {
                    Log.w("DS_DSOFFLINE_SQL", "ERROR: DB IS NOT OPENED!");
                    // Without an open database nothing can be queued, so the category is reported
                    // and the service stops.
                    mCons.setDownloaded(position, cat);
                    mCons.setForegroundServiceWorking(false);
                    stopSelf();
                }

                // If every row of a non-empty result is already present and no other category is
                // queued, the service stops. With no rows at all, exist and count are both 0 and
                // this branch is skipped.
                if (!(exist == 0) && (exist == count) && downloadList.size() <= 1)
                {
                    images.close();
                    mCons.setDownloaded(position, cat);
                    mCons.setForegroundServiceWorking(false);
                    stopSelf();
                }

            } catch (SQLiteException e)
            {
                Log.w("DS_DSOFFLINE_SQL", "ERROR: " + e);
            } catch (JSONException e)
            {
                e.printStackTrace();
            } finally
            {
                // The cursor is closed on every path, so the null-or-closed test lets the next
                // category run its own query.
                if(images!=null) images.close();
            }
        }
    }

}
