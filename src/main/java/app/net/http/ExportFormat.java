package app.net.http;

/**
 * enum class of export format
 */
public enum ExportFormat {
    JSON(".json"), ZIP(".zip");

    public final String extension;

    /**
     * default constructor
     * @param extension file ext name
     */
    ExportFormat(String extension) {
        this.extension = extension;
    }

    public String getTempName() {
        // For example, JSON gives ".temp.json".
        return ".temp" + this.extension;
    }

    /**
     * Returns the extension, e.g. ".zip", not the constant name.
     */
    public String toString() {
        return this.extension;
    }
}
