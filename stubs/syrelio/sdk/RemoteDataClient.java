package syrelio.sdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the remote data service, which cannot be had here. It serves a local folder, named
 * by the system property syrelio.server, that holds one subfolder per serial number with that
 * device's files. The store holds no rules.
 */
class RemoteDataClient {
    private ClientRequest request;
    private long totalBytes;
    private long bytesDone;

    void setRequest(ClientRequest request) {
        this.request = request;
    }

    DataHolder fetchEntries() {
        DataHolder holder = new DataHolder();
        holder.error = true;
        return holder;
    }

    DataHolder fetchEntryList() {
        return fetchEntries();
    }

    /**
     * Lists the files of the requested serial number's folder; error is true when the store has
     * no such folder.
     */
    DataHolder fetchFiles() throws Exception {
        String serial = ((JSONObject) request.data).getString("folder");
        java.io.File folder = new java.io.File(store(), serial);
        DataHolder holder = new DataHolder();
        holder.error = !folder.isDirectory();
        if (holder.error)
            return holder;
        java.io.File[] entries = folder.listFiles(java.io.File::isFile);
        if (entries == null)
            throw new IOException("Unreadable store folder " + folder);
        File[] files = new File[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            files[i] = new File();
            files[i].name = entries[i].getName();
            files[i].length = Long.toString(entries[i].length());
            files[i].folder = serial;
            files[i].token = entries[i].getName();
        }
        holder.sessionID = UUID.randomUUID().toString();
        holder.files = files;
        return holder;
    }

    long sumFileLengths(File[] files) {
        totalBytes = 0;
        bytesDone = 0;
        for (File file : files)
            totalBytes += Long.parseLong(file.length);
        return totalBytes;
    }

    /**
     * Copies the file that the request's token names into path, reporting the percent of all
     * bytes so far.
     */
    void downloadFile(File file, String path, DownloadAsync task) throws Exception {
        String token = ((JSONObject) request.data).getString("token");
        java.io.File source = new java.io.File(new java.io.File(store(), file.folder), token);
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new java.io.File(path, file.name))) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                bytesDone += read;
            }
        }
        long percent = totalBytes > 0 ? 100 * bytesDone / totalBytes : 100;
        task.doProgress(new String[] {"Integer", Long.toString(percent), file.name});
    }

    private java.io.File store() throws IOException {
        String store = System.getProperty("syrelio.server");
        if (store == null || store.isEmpty() || !new java.io.File(store).isDirectory())
            throw new IOException("No data store at syrelio.server=" + store);
        return new java.io.File(store);
    }
}
