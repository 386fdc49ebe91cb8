/*
 * Keeps one app file, picked by the name in R.string.filename, in step with Google Drive. Each
 * Drive request runs as a Task on one single-thread executor, so requests run one at a time in the
 * order they are submitted. Completion listeners then act on each result. Download and upload both
 * list the files first and take the first name match, then read, update or create that file.
 * Results reach activities through Handler messages: "CLOUD_DATA" goes to
 * SafeListActivity.handler, and "FILE_CONTENT" with "IS_SUCCESSFULL" goes to AuthActivity's unlock
 * or restore handler. Other failures appear as Toasts or log lines.
 */
package com.app.passwordkeeper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import util.NamedContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveSyncHelper {

    /**
     * A single worker thread means a listing and the read or write that follows it never run at
     * the same time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveSyncHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * A message is sent only when the task succeeded with a non-null result; the "CLOUD_DATA"
     * string inside it can still be null. On failure nothing is sent, and a log line and Toast
     * appear only if the exception carries a message.
     */
    private static void notifyCloudData(Context context, Task<NamedContent<String, String>> task) {
        if(task.isSuccessful()){
            if(task.getResult()!=null) {
                String fileContent = task.getResult().content;
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("CLOUD_DATA", fileContent);
                msg.setData(bundle);
                SafeListActivity.handler.sendMessage(msg);
            }
        }
        else if(task != null) {
            if(task.getException()!=null && task.getException().getMessage()!=null) {
                Log.e("SAFE", task.getException().getMessage());
                Toast.makeText(context, task.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Completes downloadFromDrive. If the listing succeeds but no file name matches, or the list
     * is null, a synchro_failed Toast appears. If the listing fails, the exception message is
     * shown, or synchro_failed when there is none.
     */
    private void handleFileListForDownload(Context context, Task<FileList> fileTask) {

        if(fileTask.isSuccessful()) {
            String fileId = "";
            FileList fileList = fileTask.getResult();
            if(fileList!=null) {
                for (File file : fileList.getFiles()) {
                    if(file.getName().equals(context.getString(R.string.filename))) {
                        fileId = file.getId();
                        break;
                    }
                }
            }
            // The id stays "" unless a matching name was found, so an empty id means the file is
            // not on Drive.
            if(!fileId.isEmpty()){
                Task<NamedContent<String, String>> fileContentTask = this.readFileAsync(fileId);
                fileContentTask.addOnCompleteListener(task ->
                        notifyCloudData(context, task));
            }
            else{
                Log.e("SAFE", context.getString(R.string.synchro_failed));
                Toast.makeText(context, context.getString(R.string.synchro_failed), Toast.LENGTH_LONG).show();
            }

        } else if(fileTask != null){
            if(fileTask.getException() !=null && fileTask.getException().getMessage()!=null) {
                Log.e("SAFE", fileTask.getException().getMessage());
                Toast.makeText(context, fileTask.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
            else{
                Log.e("SAFE", context.getString(R.string.synchro_failed));
                Toast.makeText(context, context.getString(R.string.synchro_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills the bundle and message created by fetchFileContent. Success puts FILE_CONTENT
     * (possibly null) and IS_SUCCESSFULL true; failure puts only IS_SUCCESSFULL false. The message
     * is sent once either way.
     */
    private static void sendFileContent(Bundle bundle, Message msg, Handler handler, Task<NamedContent<String, String>> task){
        if(task.isSuccessful()){
            String content = null;
            if(task.getResult()!=null) {
                content = task.getResult().content;
            }
            bundle.putString("FILE_CONTENT", content);
            bundle.putBoolean("IS_SUCCESSFULL", true);
        }
        else{
            if((task != null) && (task.getException()!=null) && (task.getException().getMessage()!=null))
                Log.e("SAFE", task.getException().getMessage());
            bundle.putBoolean("IS_SUCCESSFULL", false);
        }
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Unlike the download path, every outcome here ends in a handler message, with IS_SUCCESSFULL
     * false on failure. The waiting activity therefore always gets a reply, and no Toast is shown.
     */
    private static void handleFileListForContent(Context context, Bundle bundle, Message msg, Handler handler, Task<FileList> fileTask) {

        if(fileTask.isSuccessful()) {
            String fileId = "";
            FileList fileList = fileTask.getResult();
            if(fileList!=null) {
                for (File file : fileList.getFiles()) {
                    if(file.getName().equals(context.getString(R.string.filename))) {
                        fileId = file.getId();
                        break;
                    }
                }
            }
            if(!fileId.isEmpty()){
                // Reads through the shared MainActivity.driveStorage instance, not this one, so
                // the read is queued on that instance's executor.
                Task<NamedContent<String, String>> fileContentTask = MainActivity.driveStorage.readFileAsync(fileId);
                fileContentTask.addOnCompleteListener(task ->
                        sendFileContent(bundle, msg, handler, task));
            }
            else{
                bundle.putBoolean("IS_SUCCESSFULL", false);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

        } else {
            bundle.putBoolean("IS_SUCCESSFULL", false);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    private FileList listFiles() throws Exception {
        // Lists files in the "drive" space with one request. No nextPageToken is followed, so the
        // name search only sees the page this call returns.
        return drive.files().list().setSpaces("drive").execute();
    }

    private NamedContent<String, String> readFileContent(String fileId) throws Exception {
        // Retrieve the metadata as a File object.
        String name = drive.files().get(fileId).execute().getName();

        try (
                InputStream is = drive.files().get(fileId).executeMediaAsInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is))
        ) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line endings, so the lines come back joined with no separator:
            // "ab\ncd" becomes "abcd". Without a charset argument, InputStreamReader decodes with
            // the platform default.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            String contents = stringBuilder.toString();
            return NamedContent.of(name, contents);
        }
    }

    /**
     * Only the first task is checked; the listener passes the same completed task as the third
     * argument. Success shows nothing, and failure shows the exception message or synchro_failed.
     */
    private static void showTaskError(Task<String> task, Context context, Task<String> completedTask) {
        if(!task.isSuccessful()) {
            if (task != null) {
                if (task.getException() != null && task.getException().getMessage() != null) {
                    Toast.makeText(context, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.synchro_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Completes upload. If the listing succeeds but returns a null list, nothing is uploaded and
     * no message appears.
     */
    private void uploadAfterListing(Context context, java.io.File encOutFile, Task<FileList> fileTask) {
        if(fileTask.isSuccessful()){
            String fileId="";
            FileList fileList = fileTask.getResult();
            if(fileList!=null) {
                for (File file : fileList.getFiles()) {
                    if(file.getName().equals(context.getString(R.string.filename))) {
                        fileId = file.getId();
                        break;
                    }
                }

                Task<String> task;
                // With no name match a new file is created; otherwise the first match is
                // overwritten, so a second copy is created only when the listing did not find the
                // name.
                if(fileId.isEmpty())
                    task = this.createFileAsync(context.getString(R.string.filename), encOutFile);
                else{
                    task = this.updateFileAsync(fileId, encOutFile);
                }
                task.addOnCompleteListener(task2 ->
                        showTaskError(task,context,task2));
            }
        } else {
            Toast.makeText(context, context.getString(R.string.synchro_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces only the content of the existing file. The null metadata leaves its name and type
     * as they are. Returns the file id.
     */
    private String updateFile(java.io.File file, String fileId) throws Exception {
        java.io.FileInputStream fis = new java.io.FileInputStream(file);
        // File's content.
        InputStreamContent mediaContent =
                new InputStreamContent("text/plain", fis);
        File result = this.drive.files().update(fileId, null, mediaContent).execute();
        if (result == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        return result.getId();
    }

    /**
     * Creates the file in the Drive root as text/plain and returns the id Drive assigns.
     */
    private String createFile(String filename, java.io.File file) throws Exception {
        // Create a new file
        File fileMetadata = new File()
                .setParents(Collections.singletonList("root"))
                .setMimeType("text/plain")
                .setName(filename);
        java.io.FileInputStream fis = new java.io.FileInputStream(file);
        // File's content.
        InputStreamContent mediaContent =
                new InputStreamContent("text/plain", fis);
        File result = this.drive.files().create(fileMetadata, mediaContent).execute();
        if (result == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        return result.getId();
    }

    /**
     * Starts an upload: the listing runs first, then uploadAfterListing picks update or create,
     * and any errors show as Toasts.
     */
    public void upload(Context context, java.io.File file) {
        Task<FileList> fileListTask = this.getFileListTask();
        fileListTask.addOnCompleteListener(task ->
                this.uploadAfterListing(context, file, task));
    }

    public Task<String> updateFileAsync(String fileId, java.io.File file) {
        return Tasks.call(executor, () -> updateFile(file, fileId));
    }

    public Task<String> createFileAsync(String filename, java.io.File file) {
        return Tasks.call(executor, () -> createFile(filename, file));
    }

    /**
     * Starts a download whose content ends up at SafeListActivity.handler under "CLOUD_DATA".
     */
    public void downloadFromDrive(Context context) {
        Task<FileList> fileListTask = this.getFileListTask();
        fileListTask.addOnCompleteListener(task ->
                this.handleFileListForDownload(context, task));
    }

    public void downloadForUnlock(Context context){
        fetchFileContent(context,true);
    }

    public void downloadForRestore(Context context){
        fetchFileContent(context,false);
    }

    /**
     * The message and bundle are created here and sent once, later, by handleFileListForContent or
     * sendFileContent, on the handler chosen by isForUnlock.
     */
    public void fetchFileContent(Context context, boolean isForUnlock) {
        Handler handler;
        if(isForUnlock)
            handler = AuthActivity.unlockHandler;
        else
            handler = AuthActivity.restoreHandler;

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        Task<FileList> fileListTask = MainActivity.driveStorage.getFileListTask();
        fileListTask.addOnCompleteListener(task ->
                handleFileListForContent(context, bundle, msg, handler, task));
    }

    /**
     * Tasks.call runs the callable on the executor, and any exception it throws becomes the task's
     * failure instead of propagating.
     */
    public Task<FileList> getFileListTask() {
        return Tasks.call(executor, this::listFiles);
    }

    public Task<NamedContent<String, String>> readFileAsync(String fileId) {
        return Tasks.call(executor, () -> readFileContent(fileId));
    }
}
