/*
 * Holds a public static set of four device-type names, filled once by an instance initializer; the
 * set itself stays mutable.
 */
package app.filetrans;

import java.util.HashSet;

public class DeviceTypes {
    public static final HashSet<String> supportedTypes = new HashSet<String>() {
        {
            this.add("Phone");
            this.add("Pad");
            this.add("PC");
            this.add("FoldPhone");
        }
    };
}
