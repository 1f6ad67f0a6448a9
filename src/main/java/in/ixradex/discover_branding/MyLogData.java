/*
 * Logs events as encrypted JSON, writing one file per save into DSLog under the app's files
 * directory, and uploads them to the server. save returns false on any failure and puts the
 * message in the static error field. uploadLogs reads every file, joins their contents with "|" in
 * batches of 25, and posts each batch on its own thread, reporting each response through
 * LogUploadListener.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLogData {
    Context context;
    private static final String TAG = "MyLogData";

    public static MyLogData myLogData;
    private static final String LOG_DIRECTORY="DSLog";
    private static String error;


    /**
     * Creates the shared instance lazily. Because the method is synchronized, concurrent first
     * calls still produce one instance, which keeps the context from the first call.
     */
    public static synchronized MyLogData get(Context context){
        if (myLogData == null){
            myLogData = new MyLogData(context);
        }
        return myLogData;
    }

    public MyLogData(Context context) {
        this.context=context;
    }

    /**
     * Holds the message of the most recent failed save, shared by all callers.
     */
    public static String getError() {
        return error;
    }

    public static void setError(String error) {
        MyLogData.error = error;
    }

    public static boolean save(Context context, String section, String event, String data){

        File dir=new File(context.getFilesDir(),LOG_DIRECTORY);
        // The directory is used if it exists, or created. If mkdirs fails, the method falls
        // through to the else branch and returns false.
        if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()){

            // The name is the current millis, so two saves in the same millisecond use the same
            // file, and the later write replaces the earlier one.
            String fileName=String.valueOf(System.currentTimeMillis())+".dslog";
            File file=new File(dir,fileName);
            FileOutputStream out;

            if (!(file.exists() && file.isFile())){
                try {
                    file.createNewFile();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setError(e.getMessage());
                    return false;
                }
            }


            try {

                JSONObject obj = new JSONObject();
                obj.put("appid", context.getPackageName());
                obj.put("section", section);
                obj.put("event", event);
                obj.put("data", data);
                // The timestamp is taken from the file name, so it matches the name exactly.
                obj.put("timestamp", fileName.replace(".dslog", ""));

                 out=new FileOutputStream(file);
                 // The whole JSON object is encrypted and then written with String.getBytes() in
                 // the platform default charset.
                 data = MFunctions.encrypt(obj.toString());
                 out.write(data.getBytes());
                 out.close();

                return true;

            }
            catch (JSONException | FileNotFoundException e) {
                e.printStackTrace();
                setError(e.getMessage());
                return false;
            }
            catch (IOException e) {
                e.printStackTrace();
                setError(e.getMessage());
                return false;
            }

        }else {
            setError("Log directory not found!");
            Log.w(TAG, "save: Directory not found!" );
            return false;
        }
    }

    /**
     * Callbacks run on the worker threads, once per batch. A listener may therefore be called
     * several times, possibly concurrently, and from a thread other than the caller's.
     */
    public void uploadLogs(Context context, final LogUploadListener logUploadListener){
        File dir = new File(context.getFilesDir(),LOG_DIRECTORY);

        if (!(dir.exists() && dir.isDirectory())){

            logUploadListener.onFailed("Log directory not found from upload!");
            return;
        }

        File[] listFiles;
        try {
            listFiles = dir.listFiles();
            // listFiles returns null when the directory cannot be read.
            if (listFiles == null || listFiles.length == 0)
            {
                logUploadListener.onFailed("Files not found to upload");
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            logUploadListener.onFailed(e.getMessage());
            return;
        }

        final StringBuilder sb=new StringBuilder();
        int count=0;

        for (File file:listFiles){
            count++;

            try {

                // sb is cleared after each batch, so a batch never starts with a separator.
                if (sb.length() > 0) {
                    sb.append("|");
                }

                // ISO-8859-1 maps each byte to one char. readLine drops line breaks, so the lines
                // of one file are joined directly.
                try (FileInputStream fis = new FileInputStream(file);
                     BufferedReader br = new BufferedReader(new InputStreamReader(fis, "ISO-8859-1"))) {
                    String line;
                    while ( ( line = br.readLine() ) != null ){
                        sb.append(line);
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                // A file that fails to read still counts toward its batch, and the "|" added
                // before it stays in the data.
                e.printStackTrace();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }


            // Upload in batches of 25 files, plus the remainder
            if (count%25 == 0 || count==listFiles.length){
                // For example, 60 files send batches at counts 25, 50 and 60, on three separate
                // threads.
                final String data=sb.toString();
                sb.setLength(0);

                Thread thread= new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // The validation field is the device ID from mCons, encrypted.
                            FormBody body=new FormBody.Builder()
                                    .add("method","addLog")
                                    .add("data",data.toString())
                                    .add("validation",MFunctions.encrypt(mCons.getDeviceId()))
                                    .build();

                            OkHttpClient client=new OkHttpClient();

                            Request request = new Request.Builder()
                                    .url("https://app-server.example/apps/branding/")
                                    .post(body)
                                    .build();

                            Response response=client.newCall(request).execute();

                            String result=null;
                            // A non-2xx response is reported as "empty result!". An IOException is
                            // reported to the listener with its message.
                            if (response.isSuccessful()){
                                result=response.body().string();
                            }
                            response.close();

                            if (result!=null){
                                logUploadListener.onUpload(result);
                            }else {
                                logUploadListener.onFailed("empty result!");
                            }

                        }
                        catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            logUploadListener.onFailed(e.getMessage());
                        }


                    }
                });
                thread.start();
            }
        }
    }


    interface LogUploadListener{
        void onUpload(String response);
        void onFailed(String message);
    }

}
