package app.core;

/**
 * Stand-in for the analytics SDK's report-type lookup: the SDK reports each event version under its own
 * report type, so the type is the version number.
 */
public final class ReportMerger {
    private ReportMerger() {
    }

    public static int reportTypeOf(int version) {
        return version;
    }
}
