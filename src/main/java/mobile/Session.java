/*
 * Java proxy that implements CryptoSession by forwarding encryption and decryption of entries and
 * groups to native methods, each of which may throw. The instance holds only a reference number
 * registered with Seq when it is built. The static block runs Mobile.touch() before any method of
 * this class can reach native code.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy, dk.dravoto.deltasync.sync.CryptoSession {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The two public constructors differ only in parameter order: (byte[], String) creates the
     * session through __NewSession, and (String, byte[]) through __NewSessionFromMasterKey.
     * Swapping the arguments therefore selects a different native factory.
     */
    public Session(byte[] masterKeyRaw, String path) { this.refnum = __NewSession(masterKeyRaw, path); Seq.trackGoRef(refnum, this); }

    public Session(String path, byte[] masterKeyRaw) { this.refnum = __NewSessionFromMasterKey(path, masterKeyRaw); Seq.trackGoRef(refnum, this); }

    /**
     * Wraps an existing reference number; only code in this package can call it.
     */
    Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Entry and group operations are separate native calls, so data encrypted with one pair of
     * methods is decrypted with the matching one.
     */
    public native byte[] decryptEntry(byte[] pkg) throws Exception;

    public native byte[] decryptGroup(byte[] pkg) throws Exception;

    public native byte[] encryptEntry(byte[] data) throws Exception;

    public native byte[] encryptGroup(byte[] data) throws Exception;

    public native void close();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session that = (Session)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }

    private static native int __NewSession(byte[] masterKeyRaw, String path);

    private static native int __NewSessionFromMasterKey(String path, byte[] masterKeyRaw);
}
