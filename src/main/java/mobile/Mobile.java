package mobile;

import go.Seq;

/** Package-level functions of the Go package mobile. */
public abstract class Mobile {
    static {
        Seq.touch();
    }

    private Mobile() {}

    /** Loads the Go library; the bound classes call it when they are loaded. */
    public static void touch() {}

    /** A new device keypair, generated in Go. */
    public static DeviceKeypair generateDeviceKeypair() {
        return new DeviceKeypair(__GenerateDeviceKeypair());
    }

    private static native int __GenerateDeviceKeypair();
}
