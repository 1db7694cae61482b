/*
 * Checks and fetches the file set kept for one device serial number, and reports the outcome
 * through a DeviceData_Callback. StartDownload runs a background download task for the names that
 * the last check found missing, and the task's progress, error and result hooks forward to the
 * callback. On a successful result, IsDataAvailable checks the files on disk again before
 * completion is reported. IsDataAvailable reads a JSON metadata file that lists names and sizes,
 * and collects absent or wrong-sized files into hsMissingFiles, which the next StartDownload hands
 * to the task. Path pieces, JSON keys and the digest name are built by decryptString from the
 * encodedBytes table.
 */
package syrelio.sdk;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceData
{
    private ClientRequest mClientRequest = null;
    /**
     * Names found absent or wrong-sized by the last IsDataAvailable call. It stays empty until
     * that method runs and is rebuilt from scratch on each call.
     */
    private HashSet<String> hsMissingFiles = new HashSet<String>();

    private void notifyDownloadFinished()
    {
        processedCallback.OnDownloadFinished();
    }

    private void notifyError(String aMessage)
    {
        processedCallback.OnError(aMessage);
    }

    private void notifyUpdateProgress(String aMessage, int aProgress)
    {
        processedCallback.OnUpdateProgress(aMessage,aProgress);
    }

    public DeviceData(ClientRequest aClientRequest)
    {
        this.mClientRequest = aClientRequest;
    }

    /**
     * Builds a fresh ClientRequest that holds only the serial number, so every other field keeps
     * its default.
     */
    public DeviceData(String serialNumber)
    {
        this(new ClientRequest());
        mClientRequest.serialNumber = serialNumber;
    }

    private DownloadAsync downloadTask;
    private int mProgress;

    /**
     * The callback is stored in every case, but nothing starts when there is no request or no
     * serial number.
     */
    public void StartDownload(DeviceData_Callback aProcessedCallback)
    {
        this.processedCallback = aProcessedCallback;

        if (mClientRequest != null && mClientRequest.serialNumber != null)
        {
            // The task gets copies of the request and of the missing-name set, so a later
            // IsDataAvailable call, which clears hsMissingFiles, does not change what this
            // download sees.
            ClientRequest aNewRequest = ClientRequest.GetNewClientRequest(mClientRequest);
            Object aCopyHashSet = hsMissingFiles.clone();
            byte partLength = encodedBytes[36];
            byte partOffset = (byte) (partLength | 0x3f);
            // The download target is the app directory with the same decryptString segment placed
            // on both sides of the serial number.
            String path = SyreLioAPI.appDir
                    + decryptString(partLength, partOffset, (byte) (partOffset & 0xec))
                    + mClientRequest.serialNumber
                    + decryptString(partLength, partOffset, (byte) (partOffset & 0xec));
            downloadTask = new DownloadAsync(aNewRequest,
                    aCopyHashSet, path)
            {
                boolean isError = false;

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                }

                @Override
                protected void onProgressUpdate(String... values)
                {
                    // Progress arrives as a tagged array. The tag Integer carries a progress
                    // number in values[1] and text in values[2]. The tag String carries an error
                    // message in values[1]. Other tags are ignored.
                    if (values[0] == "Integer")// download progress
                    {
                        mProgress = Integer.parseInt(values[1]);
                        String aText = values[2];
                        notifyUpdateProgress(aText, mProgress);
                        super.onProgressUpdate(values);
                    }

                    else
                    if (values[0] == "String")// we encountered an error
                    {
                        // Marking the error here keeps onPostExecute from reporting completion, so
                        // a run that signalled an error never sends a finish event.
                        isError = true;
                        notifyError(values[1]);
                    }
                }

                @Override
                protected void onPostExecute(String result)
                {
                    // Any result other than the exact text DownloadOK is reported as an error,
                    // even if an error was already sent.
                    if(result.compareTo("DownloadOK")!=0)
                    {
                        isError = true;
                        notifyError(result);
                    }
                    if (!isError)
                    {
                        // Success still needs the files on disk to pass IsDataAvailable, which
                        // also refreshes hsMissingFiles for a retry.
                        if (IsDataAvailable())
                        {
                            notifyDownloadFinished();
                        }
                        else
                        {
                            notifyError("Download failed, Please try again.");
                        }
                    }

                    super.onPostExecute(result);
                }

                @Override
                protected void onCancelled()
                {
                    super.onCancelled();

                    // Cancellation without a result reaches the callback under the timeout
                    // message.
                    notifyError("DownloadFailedPreDownloadTimeout");

                }

                @Override
                protected void onCancelled(String result)
                {

                    super.onCancelled(result);
                }
            };
            downloadTask.execute();
        }
    }

    public boolean IsDataAvailable()
    {
        // Clearing first means the set reflects only this call. When both metadata files are
        // absent, the method returns false and leaves the set empty.
        hsMissingFiles.clear();

        boolean ret = true;
        try {
            // The dir values and their mask pick the decryptString segment placed after the
            // external storage directory. The part values pick the segment placed after the serial
            // number.
            byte dirLength = (byte) (xorKey & 0xd);
            byte dirOffset = (byte) (dirLength | 0x36);
            byte partLength = encodedBytes[36];
            byte partOffset = (byte) (partLength | 0x3f);
            String basePath = "" + Environment.getExternalStorageDirectory()
                    + decryptString(dirLength, dirOffset, (byte) (dirOffset & 0x5b))
                    + mClientRequest.serialNumber
                    + decryptString(partLength, partOffset, (byte) (partOffset & 0xec));
            File aMetaFile = new File(basePath, decryptString(encodedBytes[5], encodedBytes[32], (byte) 36));
            File aPrimaryMetaFile = new File(basePath,
                    decryptString((byte) (encodedBytes[14] - 1), encodedBytes[4], (byte) -encodedBytes[15]));
            JSONArray JArr = null;
            if (!aMetaFile.exists() && !aPrimaryMetaFile.exists())
            {
                return false;
            }
            // The primary metadata file wins when both exist. The other file is only a fallback,
            // and its list sits under a different key.
            if (aPrimaryMetaFile.exists())
            {
                String aString = readFileAsString(aPrimaryMetaFile);
                // convert the string into a JSonObject
                JSONObject obj = new JSONObject(aString);
                JArr = obj.getJSONArray(decryptString(encodedBytes[16], encodedBytes[5], (byte) (encodedBytes[18] - 1)));
            }
            else
            {
                String aString = readFileAsString(aMetaFile);
                JSONObject obj = new JSONObject(aString);
                byte keyLength = (byte) -encodedBytes[22];
                byte keyOffset = (byte) -encodedBytes[50];
                JArr = obj.getJSONArray(decryptString(keyLength, keyOffset, (byte) (keyOffset + 2)));
                // the primary metadata file still has to be fetched
                hsMissingFiles.add(decryptString((byte) (encodedBytes[14] - 1), encodedBytes[4], (byte) -encodedBytes[15]));
            }
            // Each entry needs a name field and a size field. A missing key or a non-numeric size
            // throws, which ends the whole check with false.
            for (int i = 0; i < JArr.length(); i++)
            {
                JSONObject obj = JArr.getJSONObject(i);
                String aFilename = obj.getString(decryptString((byte) -encodedBytes[22], encodedBytes[36], encodedBytes[10]));
                long fileSize = Long.valueOf(obj.get(decryptString(encodedBytes[39], encodedBytes[17], encodedBytes[26])).toString());

                File aFile = new File(basePath, aFilename);
                //validate the file
                if (!aFile.exists())
                {
                    hsMissingFiles.add(aFilename);
                    ret = false;
                }
                // File.length gives 0 for a file that does not exist, so such a name can be added
                // twice, but the set keeps one copy. Example: a listed size of 1000 with 998 bytes
                // on disk adds the name and sets false, and the loop goes on so every bad file is
                // collected.
                if (aFile.length() == fileSize)
                {
                    // file is healthy
                }
                else
                {
                    hsMissingFiles.add(aFilename);
                    ret = false;
                }

            }
        }
        catch (Exception aE)
        {
            // Any failure, including a null request or unreadable JSON, becomes false and may
            // leave hsMissingFiles partly filled.
            aE.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Joins the lines with their separators dropped. JSON is unaffected because line breaks
     * between tokens are only whitespace.
     */
    private String readFileAsString(File file) throws IOException {
        StringBuilder result = new StringBuilder();

        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        String lineAsString = null;
        // read the content line by line, without line separators
        while((lineAsString = bufferedReader.readLine()) != null)
        {
            result.append(lineAsString);
        }
        bufferedReader.close();
        return result.toString();
    }

    private DeviceData_Callback processedCallback;
    /**
     * Lookup table shared by every decryptString call. Its entries also serve as length, offset
     * and start arguments at the call sites.
     */
    private static final byte[] encodedBytes = new byte[]{70, -61, 87, 53, 40, 8, -2, 19, -34, 34, 15, 6, -65, 65, 14, 1, 4, 2, 24, -14, -8, 17, -3, -2,
            14, -2, 18, -7, 8, 8, -2, 19, 42, 25, 2, 18, 0, -39, 52, 5, -60, 34, 24, -14, -46, 65, 14, 1, 4, -4,
            -10};
    /**
     * Used only as a bit mask when deriving decryptString arguments, and not reassigned anywhere
     * in this class.
     */
    private static int xorKey = 123;

    // builds a string whose first character is (110 - offset) and whose following
    // characters each add the next table entry, minus 5, to the previous one
    private static String decryptString(short length, int offset, short start) {
        // The result has length + 1 characters and reads table entries start + 5 through start + 4
        // + length. That upper index must stay below 51, or the call throws
        // ArrayIndexOutOfBoundsException. A negative length also fails.
        int index = start + 4;
        int count = length + 1;
        int value = 110 - offset;
        byte[] table = encodedBytes;
        byte[] chars = new byte[count];
        int pos = 0;
        int previous = value;
        int delta = index;
        // The table is never null here, so the first character is 110 - offset unchanged, and
        // derivation starts with the second character.
        boolean derive = table == null;
        while (true) {
            if (derive) {
                value = previous + delta - 5;
            }
            chars[pos++] = (byte) value;
            index++;
            if (pos == count) {
                // Each byte becomes one character with a zero high byte. intern returns one shared
                // instance for repeated results.
                return new String(chars, 0).intern();
            }
            previous = value;
            delta = table[index];
            derive = true;
        }
    }

    /**
     * Streams the file through a MessageDigest in 1024-byte chunks, so memory use stays constant
     * for any file size. The algorithm name comes from decryptString, and an unsupported name
     * throws NoSuchAlgorithmException.
     */
    public byte[] createChecksum(File filename) throws Exception
    {
        InputStream fis =  new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete;
        complete = MessageDigest.getInstance((decryptString(encodedBytes[17], (byte) (xorKey & 165), (byte) 44)));
        int numRead = 0;
        // read returns -1 only at end of stream. A zero count adds nothing, and the loop keeps
        // reading.
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        fis.close();
        return complete.digest();
    }
}
