/*
 * Uploads sleep-log data to, and fetches daily sleep reports from, a JSON HTTP API. Each public
 * call builds a JSON body and starts an AsyncTask whose doInBackground runs the blocking POST;
 * onPostExecute then handles the reply on the main thread. POST always returns a JSON string,
 * substituting a network-error object on failure, so the handlers parse it and swallow any
 * exception caused by missing fields. Successful uploads are reported through InternalListener,
 * and downloads through STS300Listener.
 */
package com.solnolix.sts300.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solnolix.sts300.InternalListener;
import com.solnolix.sts300.STS300Listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class Cloud {
    /**
     * The base URL can be overridden with the sts300.server system property. Endpoint names are
     * appended directly, so the base must end with a slash.
     */
    private static final String serverAddress = System.getProperty("sts300.server", "http://192.168.1.106:81/api/");
    private static Cloud cloud;
    private Context context;
    private STS300Listener sts300Listener;
    private InternalListener internalListener;
    /**
     * Gson turns the downloaded JSON arrays into typed lists.
     */
    Gson converter;

    public Cloud(Context context){
        this.context = context;
        converter = new Gson();
    }

    /**
     * Stores one object under both interfaces. An object that does not implement both throws
     * ClassCastException here.
     */
    public void setListener(Object listener){
        this.sts300Listener = (STS300Listener) listener;
        this.internalListener = (InternalListener) listener;
    }

    /**
     * Lazily created shared instance; later calls ignore the context argument.
     */
    public static Cloud getCloud(Context context){
        if(cloud == null){
            cloud = new Cloud(context);
        }
        return cloud;
    }

    public void uploadSleepLogData(final String account, int year, int month, int day, int hour, int startMinute, int version, String data){
        JsonObject json = new JsonObject();
        json.addProperty("account", account);
        json.addProperty("year", year);
        json.addProperty("month", month);
        json.addProperty("day", day);
        json.addProperty("hour", hour);
        json.addProperty("startMinute", startMinute);
        json.addProperty("version", version);

        json.addProperty("data", data);
        // The task receives the full URL and the JSON body as its two string parameters.
        new UploadSleepLogData().execute(new String[]{serverAddress + "data_upload", json.toString()});
    }

    class UploadSleepLogData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {
            return POST(data[0], data[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                JsonParser parser = new JsonParser ();
                JsonObject obj = parser.parse(result).getAsJsonObject();
                // throws for the network error response, which carries no status_code
                int statusCode = Integer.parseInt(obj.get("status_code").getAsString());

                // Only a status_code that parses to 200 triggers sleepLogUploaded(true). Any other
                // code produces no callback at all.
                if(sts300Listener != null && statusCode == HttpURLConnection.HTTP_OK){
                    internalListener.sleepLogUploaded(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void downloadSleepLogData(String account, int year, int month, int day){
        JsonObject json = new JsonObject();
        json.addProperty("account", account);
        json.addProperty("year", year);
        json.addProperty("month", month);
        json.addProperty("day", day);

        // The requested date is stored on the task, so the result is labelled with it rather than
        // with anything in the reply.
        DownloadSleepLogData download = new DownloadSleepLogData();
        download.year = year;
        download.month = month;
        download.day = day;
        download.execute(new String[]{serverAddress + "data_download", json.toString()});
    }

    class DownloadSleepLogData extends AsyncTask< String, Void, String > {
        int year, month, day;

        @Override
        protected String doInBackground( String ... data){
            return POST(data[0], data[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                JsonParser parser = new JsonParser ();
                JsonObject obj = parser.parse(result).getAsJsonObject();
                // throws for the network error response, which carries no status_code
                Integer.parseInt(obj.get("status_code").getAsString());

                // A missing report, sleep, quality or event field, or a missing top-level
                // completed flag, throws and is swallowed, so the app gets no callback.
                JsonObject report = obj.get("report").getAsJsonObject();
                JsonArray sleep = report.get("sleep").getAsJsonArray();
                JsonArray quality = report.get("quality").getAsJsonArray();
                JsonArray event = report.get("event").getAsJsonArray();
                boolean completed = obj.get("completed").getAsBoolean();

                SleepData sleepData = new SleepData();
                sleepData.year = year;
                sleepData.month = month;
                sleepData.day = day;
                // Gson maps each JSON array to a List through the TypeToken, and the list is then
                // copied into the array SleepData expects.
                sleepData.sleep = ((List<Integer>) converter.fromJson(sleep, new TypeToken<List<Integer>>(){}.getType())).toArray(new Integer[0]);
                sleepData.quality = ((List<Integer>) converter.fromJson(quality, new TypeToken<List<Integer>>(){}.getType())).toArray(new Integer[0]);
                sleepData.event = ((List<String>) converter.fromJson(event, new TypeToken<List<String>>(){}.getType())).toArray(new String[0]);
                sleepData.completed = completed;

                Log.e("CL", "001");

                if(sts300Listener != null){
                    Log.e("CL", "002");
                    sts300Listener.sleepDataFromCloud(sleepData);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocking network call. In this code it is invoked from doInBackground, off the main thread.
     */
    public String POST(String requestUrl, String json){
        String result = "";
        Log.e("POST", "url : " + requestUrl);
        Log.e("POST", "json : " + json);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection)url.openConnection();
            // Connect and read timeouts are 5 seconds each. Exceeding either lands in the catch
            // block and returns the error object.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setUseCaches(false);

            OutputStream os = connection.getOutputStream();
            os.write(json.getBytes());
            os.flush();

            int responseCode = connection.getResponseCode();
            // Non-200 responses, empty bodies and exceptions all become the same error JSON, so
            // callers never receive an empty or null string.
            if(responseCode == HttpURLConnection.HTTP_OK){
                InputStream is = connection.getInputStream();
                result = readStream(is);
                is.close();
                if(result.length() == 0){
                    result = "{\"statusCode\":-9, \"message\":\"network error\"}";
                }
            }
            else{
                result = "{\"statusCode\":-9, \"message\":\"network error\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "{\"statusCode\":-9, \"message\":\"network error\"}";
        } finally {
            if(connection != null){
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Joins lines without separators. An IOException partway through returns whatever was read up
     * to that point.
     */
    private String readStream(InputStream in){
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }
}
