/*
 * Java handle for a key pair that lives on the Go side of the go.Seq binding. The object holds
 * only a reference number, and every key read or write goes through native accessors. Both
 * constructors register that number with Seq. equals and hashCode compare key contents fetched
 * across the boundary, not the handle itself.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class DeviceKeypair implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private: wraps a reference number that already exists instead of creating a new
     * native object.
     */
    DeviceKeypair(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public DeviceKeypair() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public final native byte[] getPublicKey();
    public final native void setPublicKey(byte[] v);

    public final native byte[] getPrivateKey();
    public final native void setPrivateKey(byte[] v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DeviceKeypair)) {
            return false;
        }
        DeviceKeypair that = (DeviceKeypair)o;
        boolean eq = true;
        byte[] thisPublicKey = this.getPublicKey();
        byte[] thatPublicKey = that.getPublicKey();
        // Two null keys count as equal; a null on only one side makes the pairs unequal.
        eq = (thisPublicKey == null) ? (thatPublicKey == null) : Arrays.equals(thisPublicKey, thatPublicKey);
        if (!eq) {
            return false;
        }
        byte[] thisPrivateKey = this.getPrivateKey();
        byte[] thatPrivateKey = that.getPrivateKey();
        eq = (thisPrivateKey == null) ? (thatPrivateKey == null) : Arrays.equals(thisPrivateKey, thatPrivateKey);
        return eq;
    }

    @Override public int hashCode() {
        // deepHashCode hashes each array by content, which matches equals comparing the arrays
        // with Arrays.equals.
        return Arrays.deepHashCode(new Object[] { getPublicKey(), getPrivateKey() });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DeviceKeypair").append("{");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();
}
