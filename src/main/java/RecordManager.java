import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Utility class to ease the loading and saving of persistent data.
 * 
 */
public class RecordManager {

    /**
     * Saves an array of bytes to the RMS
     * @param arr Array of bytes to save
     * @param name Name of the record store
     * @throws RecordStoreException Thrown if there is an exception when saving the data
     */
    public static void save(byte[] arr, String name) throws RecordStoreException {
        RecordStore recstor=null;
        try {
           // Each store holds one value in record 1. setRecord throws InvalidRecordIDException
           // while that record does not exist yet, which sends the first save to the add branch.
           recstor = RecordStore.openRecordStore(name, true);
           recstor.setRecord(1, arr, 0, arr.length);
           recstor.closeRecordStore();
        } catch (InvalidRecordIDException idex) {
           try {
                // This is the first time we have saved the data, so add a new record. The update
                // left the store open, so the record goes into it and the close in finally matches
                // that one open.
                // In a fresh store the first added record gets ID 1, the ID that load and later
                // saves use.
                recstor.addRecord(arr, 0, arr.length);
            } catch (RecordStoreFullException rsfe) {
                // Each RMS failure is rethrown as a plain RecordStoreException that names the
                // store, with the original text after a blank line.
                throw new RecordStoreException("RecordStore full trying to save "+name+"\n\n"+rsfe.toString());
            } catch (RecordStoreNotFoundException rsnfe) {
                throw new RecordStoreException("RecordStore not found trying to save "+name+"\n\n"+rsnfe.toString());
            } catch (RecordStoreNotOpenException rsnoe) {
                throw new RecordStoreException("RecordStore not open trying to save "+name+"\n\n"+rsnoe.toString());
            } finally {
                try {
                    // Failures while closing here are only printed, so they never replace an
                    // exception thrown above.
                    recstor.closeRecordStore();
                } catch (Exception ee) {
ee.printStackTrace();
                }
            }
        } catch (RecordStoreFullException rsfe) {
            throw new RecordStoreException("RecordStore full trying to update "+name+"\n\n"+rsfe.toString());
        } catch (RecordStoreNotFoundException rsnfe) {
            throw new RecordStoreException("RecordStore not found trying to update "+name+"\n\n"+rsnfe.toString());
        } catch (RecordStoreNotOpenException rsnoe) {
            throw new RecordStoreException("RecordStore not open trying to update "+name+"\n\n"+rsnoe.toString());
        }
    }

    /**
     * Saves an integer to the RMS
     * @param intval Integer to save
     * @param name Name of the record store
     * @throws RecordStoreException Thrown if there is an exception when saving the data
     */
    public static void save(int intval, String name) throws IOException, RecordStoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try {
            // writeInt stores four big-endian bytes, so 1000 is saved as 00 00 03 E8 and
            // byteArrayToInt reads it back.
            os.writeInt(intval);
            save(baos.toByteArray(), name);
        } catch (RecordStoreException rse) {
            throw rse;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Saves a long to the RMS
     * @param longval Long to save
     * @param name Name of the record store
     * @throws RecordStoreException Thrown if there is an exception when saving the data
     */
    public static void save(long longval, String name) throws IOException, RecordStoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try {
            // Eight big-endian bytes, read back by byteArrayToLong.
            os.writeLong(longval);
            save(baos.toByteArray(), name);
        } catch (RecordStoreException rse) {
            throw rse;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Saves a string to the RMS
     * @param strval String to save
     * @param name Name of the record store
     * @throws RecordStoreException Thrown if there is an exception when saving the data
     */
    public static void save(String strval, String name) throws IOException, RecordStoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try {
            // writeUTF adds a two-byte length prefix, so "abc" becomes five bytes. A string whose
            // encoding exceeds 65535 bytes throws UTFDataFormatException.
            os.writeUTF(strval);
            save(baos.toByteArray(), name);
        } catch (RecordStoreException rse) {
            throw rse;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Saves a boolean to the RMS
     * @param boolval Boolean to save
     * @param name Name of the record store
     * @throws RecordStoreException Thrown if there is an exception when saving the data
     */
    public static void save(boolean boolval, String name) throws IOException, RecordStoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try {
            // Writes a single byte: 1 for true, 0 for false.
            os.writeBoolean(boolval);
            save(baos.toByteArray(), name);
        } catch (RecordStoreException rse) {
            throw rse;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Loads an array of bytes from the RMS
     * @param name Name of the record store
     * @return Array of bytes from the RMS, or null if there was no record
     * @throws RecordStoreException Thrown if there is an exception when loading the data
     */
    public static byte[] load(String name) throws RecordStoreException {
        byte[] data=null;
        RecordStore recstor=null;
        try {
           // Because create is true, loading a name never saved creates an empty store and returns
           // null instead of throwing.
           recstor = RecordStore.openRecordStore(name, true);
           if (recstor.getNumRecords() > 0) {
               data = recstor.getRecord(1); // we will always use the first record in the store
           }
           recstor.closeRecordStore();
        } catch (RecordStoreException rse) {
            // The store is closed before the original exception is rethrown. If closing fails,
            // that exception is thrown instead.
            try {
                if (recstor != null) recstor.closeRecordStore();
            } catch (RecordStoreException ee) {
                throw ee;
            }
            throw rse;
        }
        return data;
    }

    /**
     * Deletes the requested record store
     * @param name Name of the record store
     * @throws RecordStoreException Thrown if there is an exception when deleting the data
     */
    public static void delete(String name) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException rse) {
            throw rse;
        } 
    }

    /**
     * Determines whether or not a specific record store exists
     * @param name Name of the record store
     * @return true if the record store exists
     */
    public static boolean exists(String name) {
        // listRecordStores returns null, not an empty array, when the MIDlet suite owns no stores.
        // Unlike load, this never creates a store.
        String[] recStores = RecordStore.listRecordStores();
        if (recStores == null) {
            return false;
        }

        for (int i = 0; i < recStores.length; i++) {
            if (recStores[i].equals(name)) { return true; }
        }

        return false;
    }

    /**
     * Converts a byte array to an integer. If the array is null or shorter than 4 bytes, 0 is returned.
     * @param arr Array of bytes to convert
     * @return The integer equivalent value
     */
    public static int byteArrayToInt(byte[] arr) throws IOException {
        if (arr==null) {
            return 0;
        }
        // Only the first four bytes are read; any longer array is accepted and the rest is
        // ignored.
        if (arr.length<4) {
            return 0;
        }

        int val=0;
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(arr));

        try {
            val = is.readInt();
        } catch (IOException ioe) {
            throw ioe;
        }

        return val;
    }

    /**
     * Converts a byte array to a long. If the array is null, 0 is returned.
     * @param arr Array of bytes to convert
     */
    public static long byteArrayToLong(byte[] arr) throws IOException {
        if (arr==null) {
            return 0;
        }

        long val=0;
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(arr));

        try {
            // No length check here, so fewer than eight bytes makes readLong throw EOFException.
            val = is.readLong();
        } catch (IOException ioe) {
            throw ioe;
        }

        return val;
    }

    /**
     * Converts a byte array to a string. If the array is null, an empty string is returned.
     * @param arr Array of bytes to convert
     * @return The string equivalent value
     */
    public static String byteArrayToString(byte[] arr) throws IOException {
        if (arr==null) {
            return "";
        }

        String val="";
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(arr));

        try {
            // Expects the two-byte length prefix written by save(String); any bytes after the
            // string are ignored.
            val = is.readUTF();
        } catch (IOException ioe) {
            throw ioe;
        }

        return val;
    }

    /**
     * Converts a byte array to a boolean. If the array is null, false is returned.
     * @param arr Array of bytes to convert
     * @return The boolean equivalent value
     */
    public static boolean byteArrayToBoolean(byte[] arr) throws IOException {
        if (arr==null) {
            return false;
        }

        boolean val=false;
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(arr));

        try {
            // Any nonzero first byte reads as true, and an empty array throws EOFException.
            val = is.readBoolean();
        } catch (IOException ioe) {
            throw ioe;
        }

        return val;
    }
}
