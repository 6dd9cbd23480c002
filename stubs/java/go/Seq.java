// Stand-in for gomobile's Java runtime (go.Seq), which no registry here serves: see README.md.
// It loads the Go library built from go/ and counts the Java references to each Go object.
package go;

import java.lang.ref.Cleaner;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Cleaner CLEANER = Cleaner.create();

    private Seq() {}

    /** A Java object that stands for a Go object, known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the library; the generated classes call it before their first native call. */
    public static void touch() {}

    /** One more Java-side reference to Go object [refnum], held by [obj]. */
    public static void incGoRef(int refnum, Proxy obj) {
        incRef(refnum);
    }

    /** Releases Go object [refnum] once [obj] is collected. */
    public static void trackGoRef(int refnum, Proxy obj) {
        CLEANER.register(obj, () -> decRef(refnum));
    }

    private static native void incRef(int refnum);

    private static native void decRef(int refnum);
}
