/*
 * Holds the fields of a failed session open, set one at a time through setters. toString is what
 * ReportSender.send prints.
 */
package app.report;

/**
 * What a failed session open is reported with.
 */
public class SessionReport {
    private String pkgName;
    private String peerGroup;
    private String sessionName;
    private String peerSessionName;
    private int flags;

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setPeerGroup(String peerGroup) {
        this.peerGroup = peerGroup;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setPeerSessionName(String peerSessionName) {
        this.peerSessionName = peerSessionName;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null", and flags prints as 0.
        return "pkgName=" + pkgName + " peerGroup=" + peerGroup + " sessionName=" + sessionName
            + " peerSessionName=" + peerSessionName + " flags=" + flags;
    }
}
