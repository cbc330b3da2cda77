/*
 * Persists app data in two stores: a private internal file named by FILENAME, written by saveData
 * and InitData and read by readFile, and the default SharedPreferences, through string and boolean
 * helpers plus clearALL. When readFile cannot read the file, it calls InitData to create it and
 * returns null. createJSON and readJsonFile work on caller-given filesystem paths instead, with
 * newFolderJson creating the target folder first. Every method is static, and the only shared
 * state is the two static strings.
 */
package com.jalvanor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;

public class ManageData {

    private static String FILENAME = "save_data";
    /**
     * Content that InitData writes when readFile finds no readable file; saveData's parameter of
     * the same name shadows it, so saveData never touches this field.
     */
    private static String DATASAVE = "";

    /**
     * Replaces the private file's content with the trimmed text. The finally block opens and
     * writes the same text again, so a normal run writes identical bytes twice, and a failed first
     * attempt gets a second try. A null argument throws in both blocks and is only logged.
     */
    public static void saveData(Context context, String DATASAVE){
        FileOutputStream fos;
        try {
            // Reassigning the parameter means the finally block below also writes the trimmed
            // value.
            DATASAVE = DATASAVE.trim();
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(DATASAVE.getBytes());
            fos.flush();
            fos.close();
        } catch(Exception e) {
            System.out.println("Uh oh, got an IOException error: " + e.getMessage());
        }finally {
            // Write the data once more, whatever happened above
            try {
                fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                fos.write(DATASAVE.getBytes());
                fos.close();
            }catch(Exception e) {
                Log.d("debug","finally IOException error trying to close the file: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the file's lines joined with their line terminators dropped, so "a\nb" comes back as
     * "ab". On any failure, such as the file not existing yet, it returns null and calls InitData
     * to create the file.
     */
    public static String readFile(Context ct) {
        String ret = null;
        // The try-with-resources closes the reader whether or not reading succeeds.
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(ct.openFileInput(FILENAME)))) {
            StringBuffer response = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            Log.d("data","data ----  len"+response.length());;
            ret = response.toString();
        } catch (Exception e) {
            InitData(ct);
        }
        return ret;
    }

    /**
     * Writes the static DATASAVE field, not caller data, to the private file, creating or
     * truncating it; failures are only printed.
     */
    private static void InitData(Context context) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(DATASAVE.getBytes());
            fos.close();
        } catch(Exception e) {
            System.out.println("Uh oh, got an IOException error: " + e.getMessage());
        } finally {
            try {
                System.out.println("save  finally");
            } catch(Exception e) {
                System.out.println("finally IOException error trying to close the file: " + e.getMessage());
            }
        }
    }

    /**
     * Stores value under the key nameFile in the default preferences; commit writes synchronously
     * before returning.
     */
    public static void savePre(Context context ,String nameFile , String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(nameFile, value);
        editor.commit();
    }

    public static void savePreBoolean(Context context ,String nameFile , boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(nameFile, value);
        editor.commit();
    }

    /**
     * Returns the saved string, or the empty default when the key was never saved or was removed
     * by clearALL.
     */
    public static String retrievePre(Context context ,String nameFile ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(nameFile, "");
        return value;
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean retrievePreBoolean(Context context,String nameFile){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = prefs.getBoolean(nameFile, false);
        return value;
    }

    /**
     * Removes every key from the default preferences, including the ones MapAllLine reads for its
     * request and map type.
     */
    public static void clearALL(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * path_internal is joined to Folder without a separator, so it must end with one:
     * "/data/files/" plus "trip" gives "/data/files/trip/Details.json". Existing content is
     * overwritten, and errors are only printed.
     */
    public static void createJSON(String Folder,String path_internal,String data){
        try{
            newFolderJson(Folder,path_internal);
            String path = path_internal + Folder + "/"+"Details.json";
            File filePath = new File(path);
            FileWriter file = new FileWriter(filePath);
            file.write(data);
            file.flush();
            file.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in 1024-char chunks and returns it unchanged, keeping line breaks,
     * unlike readFile; I/O errors propagate to the caller.
     */
    public static String readJsonFile(String filePath) throws IOException, JSONException {
        int len;
        char[] chr = new char[1024];
        final StringBuffer buffer = new StringBuffer(1000);
        final BufferedReader reader = new BufferedReader(new FileReader(filePath));
        while ((len = reader.read(chr)) != -1) {
            buffer.append(chr, 0, len);
        }
        reader.close();
        return buffer.toString();
    }

    /**
     * Creates path_internal+Folder, including missing parents, when it does not exist; errors are
     * logged and swallowed, so createJSON still attempts its write.
     */
    private static void newFolderJson(String Folder,String path_internal){
        try{
            File directWEGO = new File(path_internal+Folder);
            if (!directWEGO.exists()) {
                if (directWEGO.mkdirs()) {
                    File imagesFolder = new File(path_internal, Folder);
                    imagesFolder.mkdirs();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d("logCreateFolder",e.getMessage());
        }
    }
}
