/*
 * Downloads the server files for the folder named by the request's serial number, off the UI
 * thread. doInBackground first runs two calls on a worker thread with a time limit: one fetches
 * entries and the other fetches the serial's file list. It then narrows that list to the names in
 * the missing-files set, downloads FilesList.json before the rest, and finally refetches the entry
 * list. Every call goes through the static RemoteDataClient, which was handed the shared
 * ClientRequest; its data field is rewritten before each call, and its sessionID is refreshed from
 * responses. The result is DownloadOK or a failure string.
 */
package syrelio.sdk;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadAsync extends AsyncTask<String, String, String> {
    private ClientRequest mClientRequest;
    private java.io.File folder;
    private String path;
    /**
     * Names of files to fetch; when the set is empty, or none of its names are on the server,
     * every server file is downloaded.
     */
    private HashSet<String> hsMissingFiles = null;
    private volatile boolean bCheck_Point_Reached = false;

    /**
     * Static, so one client is shared by every instance; each run of doInBackground replaces it.
     */
    static RemoteDataClient service;
    DataHolder serviceResponse = null;
    RuleAction[] ruleActions = null;
    /**
     * These are the SDK's File records, not java.io.File, which is why folder spells out the full
     * name.
     */
    File[] serialFiles = null;
    /**
     * Outcome of the pre-download phase: written by the worker thread, read after join.
     */
    String sPreDownloadTestResult = "NoError";
    int iPre_Download_Timeout_Ms = 10000;

    public DownloadAsync(ClientRequest downloadRequest, Object objMissingFiles, String fileDestPath) {
        this.mClientRequest = downloadRequest;
        this.path = fileDestPath;
        this.folder = new java.io.File(fileDestPath);
        // Any object that is not a HashSet throws ClassCastException here.
        this.hsMissingFiles = (HashSet<String>) objMissingFiles;

        if (!folder.exists()) {
            // mkdir creates only the last path component.
            folder.mkdir();
        }
    }

    @Override
    protected String doInBackground(String... dirParent) {

        service = new RemoteDataClient();

        // retrieve fileList
        mClientRequest.data = null;
        // data is cleared before the request is handed to the client, so no payload from an
        // earlier run remains on it.
        service.setRequest(mClientRequest);

        /* Test sn existence on server, honoring only the self-defined pre-download timeout */
        sPreDownloadTestResult = "DownloadFailedPreDownloadTimeout"; // default
        // The pre-download calls run on a plain thread so doInBackground can stop waiting after
        // iPre_Download_Timeout_Ms even if the calls still block.
        Thread bckgrndThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serviceResponse = service.fetchEntries();
                    // check need for updated rules
                    if (!serviceResponse.error) {
                        // A response without error carries rule actions and a new session name,
                        // which later calls reuse.
                        ruleActions = (RuleAction[]) serviceResponse.ruleActions;
                        mClientRequest.sessionID = serviceResponse.sessionID;
                    }
                } catch (Exception e) {
                    // A failed entries call ends the worker before the file list is requested.
                    sPreDownloadTestResult = "DownloadFailed";
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("folder", mClientRequest.serialNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                    sPreDownloadTestResult = "DownloadFailed";
                }

                mClientRequest.data = json;

                try {
                    serviceResponse = service.fetchFiles();

                    // check folder existence
                    if (serviceResponse.error) {
                        // An error response for the file list is reported as a bad serial number.
                        sPreDownloadTestResult = "DownloadFailedBadSN";
                        return;
                    } else {
                        mClientRequest.sessionID = serviceResponse.sessionID;
                        serialFiles = (File[]) serviceResponse.files;/* Get list of files for download */
                        sPreDownloadTestResult = "NoError";

                        // An empty listing counts as failure, so no download is attempted.
                        if (serialFiles.length == 0) {
                            sPreDownloadTestResult = "DownloadFailed";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sPreDownloadTestResult = "DownloadFailed";
                }
            }
        });

        try {
            bckgrndThread.start();
            // join returns when the worker ends or after 10000 ms, whichever comes first; if the
            // worker has not written a result by then, the default timeout code is returned.
            bckgrndThread.join(iPre_Download_Timeout_Ms);
            if (sPreDownloadTestResult.compareTo("NoError") != 0) {
                return sPreDownloadTestResult;// Other than NoError
            }
        } catch (Exception e) {
            if (bckgrndThread != null) {
                bckgrndThread.interrupt();
            }
            return "DownloadFailed";
        }

        /* Generate missing files array to download only those missing */
        serialFiles = GenerateSerialsDownloadList(serialFiles);

        // Receives the filtered list, so only files that will be fetched are passed.
        service.sumFileLengths(serialFiles);

        bCheck_Point_Reached = true;

        // download files from Server
        boolean b_FilesList_Existed = false;
        // FilesList.json gets its own first pass; a failure there aborts the task with
        // DownloadFailed.
        for (File myFile : serialFiles) {
            if (myFile.name.equals("FilesList.json")) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("token", myFile.token);
                    mClientRequest.data = json;
                    service.downloadFile(myFile, path, this);
                    b_FilesList_Existed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return "DownloadFailed";
                }
            }
        }

        // Example: with [FilesList.json, a.bin], the first pass sets b_FilesList_Existed, so this
        // pass fetches only a.bin; a failing file here is logged and skipped.
        for (int y = 0; y < serialFiles.length; y++) {
            try {
                File fl = serialFiles[y];
                if (!b_FilesList_Existed || !fl.name.equals("FilesList.json")) {
                    JSONObject json = new JSONObject();
                    json.put("token", fl.token);
                    mClientRequest.data = json;
                    service.downloadFile(fl, path, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // clear request data before the final request
        mClientRequest.data = "";
        // Sent with an empty-string payload; a failure is only logged and leaves the result as
        // DownloadOK.
        try {
            serviceResponse = service.fetchEntryList();
            // check need for updated rules
            if (!serviceResponse.error) {
                ruleActions = (RuleAction[]) serviceResponse.ruleActions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "DownloadOK";
    }

    /**
     * Public wrapper for the protected publishProgress; AsyncTask delivers the values to
     * onProgressUpdate on the UI thread.
     */
    public void doProgress(String[] bytesRead) {
        publishProgress(bytesRead);
    }

    /**
     * Keeps server order. Example: missing {a, c, d}, server [a, b, c]: the buffer has length 3, a
     * and c are placed, arrCounter ends at 2 and copyOf returns [a, c].
     */
    private File[] GenerateSerialsDownloadList(File[] files) {
        File[] filesToDownload;

        int i_Check_Num_Down = hsMissingFiles.size();
        if (i_Check_Num_Down <= 0) {
            return files; // Download each file found on server
        }

        filesToDownload = new File[hsMissingFiles.size()];
        int arrCounter = 0;

        for (File file : files) {
            if (hsMissingFiles.contains(file.name)) {
                filesToDownload[arrCounter] = file;
                arrCounter++;
            }
        }

        // When no names overlap, everything is downloaded rather than nothing.
        if (arrCounter == 0) {
            return files; // Download each file found on server
        }

        return Arrays.copyOf(filesToDownload, arrCounter);
    }
}
