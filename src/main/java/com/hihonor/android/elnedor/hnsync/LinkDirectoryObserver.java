/*
 * Keeps a list of directory links whose sources lie under the shared storage root, and tells a
 * LinkDirectoryListener each time a link appears or disappears. The constructor resolves the given
 * sources and links those that already exist. Each missing source is parked on a PathObserver at
 * its nearest existing ancestor, and the direct subdirectories of Pictures and PhotoShareDownload
 * are linked as well. As directories are created, moved or deleted, onEvent hands pending entries
 * down to deeper observers or back up to existing ancestors, so each pending source is watched
 * from the closest directory that exists. Observer bookkeeping runs under the observers map's
 * monitor and the link list under lock, and getLinks returns copies with the storage path put back
 * in.
 */
package com.hihonor.android.elnedor.hnsync;

import android.os.Environment;
import android.os.FileObserver;

import app.file.FileUtils;
import app.elnedor.utils.ElneDorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class LinkDirectoryObserver {
    private static final String FILE_OPEN_MODE_MOVED_FROM = "MOVED_FROM";

    /**
     * Result of splitToWatchPath: parentPath is the canonical nearest existing directory, and
     * relativePath is the missing part below it, or null when the file itself exists.
     */
    private static class PathInfo {
        String parentPath;
    
        String relativePath;
    
        private PathInfo() {
        }
    }

    /**
     * Set by initRoots to the external storage directory rebuilt under /storage/emulated or
     * /mnt/media_rw; sources and the Pictures and PhotoShareDownload folders are resolved against
     * it, so initRoots must run before anything else.
     */
    String sharedRoot = null;

    /**
     * The external storage path as the platform reports it; getLinks writes it in place of
     * sharedRoot.
     */
    String storagePath = null;

    /**
     * Keyed by watched directory path. Every creation site checks this map first, so a directory
     * gets at most one observer. linkDirs is guarded by lock, and this map by its own monitor.
     */
    private HashMap<String, PathObserver> observers = new HashMap<>();

    /**
     * Links currently present, as returned by getLinks; guarded by lock. addLink appends without a
     * duplicate check, while removeLink drops every entry that has the same link name.
     */
    private List<LinkDirectory> linkDirs = new ArrayList<>();

    private final Object lock = new Object();

    /**
     * Reached only through onEvent, so its callbacks run on the FileObserver event thread while
     * the observers monitor is held.
     */
    private LinkDirectoryListener listener;

    /**
     * Set by startWatchingAll and cleared by stopWatchingAll, both under this object's monitor.
     */
    boolean watching = false;

    /**
     * Watches one directory for the entries it owns. childPaths groups relative paths by their
     * first segment, so that a CREATE or MOVED_TO of that segment finds them, and linkDirs maps
     * each full relative path to its LinkDirectory. Entries move to another observer when the path
     * that exists grows deeper or their directory vanishes; an observer left with an empty
     * linkDirs after such a move is removed and stopped.
     */
    private class PathObserver extends FileObserver {
        private HashMap<String, LinkDirectory> linkDirs = new HashMap<>();
    
        private HashMap<String, ArrayList<String>> childPaths = new HashMap<>();
    
        private String watchPath;
    
        PathObserver(String watchPath) {
            super(watchPath);
            this.watchPath = watchPath;
        }
    
        /**
         * Turns a single FileObserver event bit into its name for logging and for the DELETE_SELF
         * test in onEvent; a mask with more than one bit set gives "UNKNOWN" plus the number.
         */
        private String eventName(int mask) {
            switch (mask) {
                case 2:
                    return "MODIFY";
                case 4:
                    return "ATTRIB";
                case 8:
                    return "CLOSE_WRITE";
                case 16:
                    return "CLOSE_NOWRITE";
                case 32:
                    return "OPEN";
                case 64:
                    return LinkDirectoryObserver.FILE_OPEN_MODE_MOVED_FROM;
                case 128:
                    return "MOVED_TO";
                case 256:
                    return "CREATE";
                case 512:
                    return "DELETE";
                case 1024:
                    return "DELETE_SELF";
                case 2048:
                    return "MOVE_SELF";
                case 1:
                    return "ACCESS";
            }
            return "UNKNOWN " + mask;
        }
    
        private String baseName(String path) {
            File file = new File(path);
            return file.getName();
        }
    
        /**
         * Registers an existing source by its last name segment, which is the entry that appears
         * directly in this directory. Example: /r/a/b watched from /r/a is keyed as "b". A null
         * source is ignored.
         */
        void watchLink(LinkDirectory linkDir) {
            String source = linkDir.getSourceDir();
            if (source == null)
                return; 
            String name = baseName(source);
            addChildPath(name, linkDir);
        }
    
        /**
         * The list key is the first segment, so "a/b/c" is listed under "a". A repeated path is
         * listed only once, but its LinkDirectory is replaced.
         */
        void addChildPath(String childPath, LinkDirectory linkDir) {
            String[] segments = childPath.split("/");
            ArrayList<String> paths = this.childPaths.get(segments[0]);
            if (paths == null)
                paths = new ArrayList<>(); 
            if (!paths.contains(childPath))
                paths.add(childPath); 
            this.childPaths.put(segments[0], paths);
            this.linkDirs.put(childPath, linkDir);
        }
    
        /**
         * Drops only the linkDirs entry, and the path stays listed in childPaths. Callers test
         * linkDirs.size() to decide whether this observer is still needed.
         */
        void removeChildPath(String childPath) {
            this.linkDirs.remove(childPath);
        }
    
        @Override
        public void onEvent(int event, String path) {
            // keep only the event type bits
            event = event & 0xFFF;
            // DELETE_SELF arrives with a null path; any other event without a path is ignored.
            if (path == null && !"DELETE_SELF".equals(eventName(event)))
                return; 
            // Every structural change below runs under the observers monitor, the one that
            // startWatchingAll and stopWatchingAll also take, so moves of entries by different
            // observers never interleave.
            synchronized (LinkDirectoryObserver.this.observers) {
            switch (event) {
                case 256:
                case 128:
                    ElneDorLog.debugLog("PathObserver", "realEvent: ", eventName(event), " , path:", path);
                    // A PhotoShareDownload folder appearing in sharedRoot only gets its own
                    // started observer. Subdirectories already inside it are not linked here;
                    // later ones are linked through handleSharedEvent.
                    if (watchPath.equals(sharedRoot) && "PhotoShareDownload".equals(path)) {
                        PathObserver observer = observers.get(watchPath + "/" + path);
                        if (observer == null) {
                            observer = new PathObserver(watchPath + "/" + path);
                            observers.put(watchPath + "/" + path, observer);
                            observer.startWatching();
                        }
                        break;
                    }
                    // Both calls always run, and at most one can match, because each requires
                    // watchPath to be its own folder directly under sharedRoot. A match means the
                    // new entry was linked as a shared subdirectory, and pending-path handling is
                    // skipped.
                    boolean shouldBreak = handleSharedEvent(watchPath, "Pictures", path, 0);
                    shouldBreak = handleSharedEvent(watchPath, "PhotoShareDownload", path, 0) ? true : shouldBreak;
                    if (shouldBreak)
                        break; 
                    // Finds pending entries whose first segment is the name just created. Example:
                    // with watchPath /r and pending "a/b/c", creating /r/a finds that entry.
                    ArrayList<String> childPaths = LinkDirectoryObserver.PathObserver.this.childPaths.get(path);

                    if (childPaths == null)
                        break; 
                    int size = childPaths.size();
                    for (int i = 0; i < size; i++) {
                        String childPath = childPaths.get(i);
                        ElneDorLog.debugLog("PathObserver", "watchingPath = ", this.watchPath, " childPath = ", childPath);
                        File dest = new File(LinkDirectoryObserver.PathObserver.this.watchPath, childPath);
                        LinkDirectory linkDir = LinkDirectoryObserver.PathObserver.this.linkDirs.get(childPath);

                        // The whole source now exists, so it is reported through addLink and
                        // becomes a link.
                        if (dest.exists()) {
                            String parentPath = dest.getParent();
                            ElneDorLog.debugLog("PathObserver", "report create ", path);
                            LinkDirectoryObserver.this.addLink(linkDir);
                            // A direct child stays on this observer, which will then see its later
                            // DELETE or MOVED_FROM.
                            if (LinkDirectoryObserver.PathObserver.this.watchPath.equals(parentPath))
                                continue; 
                            ElneDorLog.detailLog("PathObserver", "Case2");
                            // A deeper source is handed to an observer on its own parent, which
                            // keys it by its last segment and is started here.
                            PathObserver observer = LinkDirectoryObserver.this.observers.get(parentPath);
                            if (observer == null) {
                                observer = new PathObserver(parentPath);
                                LinkDirectoryObserver.this.observers.put(parentPath, observer);
                                ElneDorLog.debugLog("PathObserver", "Create observer for ", parentPath);
                            } 
                            observer.watchLink(linkDir);
                            observer.startWatching();
                            ElneDorLog.debugLog("PathObserver", "Observer = ", LinkDirectoryObserver.PathObserver.this.watchPath, " remove watch path = ", childPath);
                            removeChildPath(childPath);

                            // Once its last entry has moved away, this observer leaves the map and
                            // stops.
                            if (linkDirs.size() == 0) {
                                ElneDorLog.debugLog("PathObserver", "Remove observer = ", LinkDirectoryObserver.PathObserver.this.watchPath);
                                LinkDirectoryObserver.this.observers.remove(LinkDirectoryObserver.PathObserver.this.watchPath);
                                stopWatching();
                            } 
                            continue;
                        } 
                        // The source is still partly missing, so the full path is split again to
                        // find the new nearest existing directory, which normally lies below
                        // watchPath. Example: after /r/a appears, "a/b/c" moves to an observer on
                        // /r/a as "b/c".
                        ElneDorLog.detailLog("PathObserver", "Case3: not dest");
                        PathInfo pathInfo = LinkDirectoryObserver.this.splitToWatchPath(dest);
                        PathObserver observer = LinkDirectoryObserver.this.observers.get(pathInfo.parentPath);
                        if (observer == null) {
                            observer = new PathObserver(pathInfo.parentPath);
                            LinkDirectoryObserver.this.observers.put(pathInfo.parentPath, observer);
                            ElneDorLog.debugLog("PathObserver", "Create observer for ", pathInfo.parentPath);
                        } 
                        observer.addChildPath(pathInfo.relativePath, linkDir);
                        observer.startWatching();
                        ElneDorLog.debugLog("PathObserver", "Observer = ", LinkDirectoryObserver.PathObserver.this.watchPath, " remove watch path = ", childPath);
                        removeChildPath(childPath);
                        if (linkDirs.size() == 0) {
                            ElneDorLog.debugLog("PathObserver", "Remove observer = ", LinkDirectoryObserver.PathObserver.this.watchPath);
                            LinkDirectoryObserver.this.observers.remove(LinkDirectoryObserver.PathObserver.this.watchPath);
                            stopWatching();
                        }  
                    } 
                    break;
                case 64:
                case 512:
                    ElneDorLog.debugLog("PathObserver", "realEvent: ", eventName(event), " , path:", path);
                    // An entry leaving Pictures or PhotoShareDownload has its link removed by
                    // name, with no check of what the entry was, since it no longer exists.
                    shouldBreak = handleSharedEvent(watchPath, "Pictures", path, 1);
                    shouldBreak = handleSharedEvent(watchPath, "PhotoShareDownload", path, 1) ? true : shouldBreak;
                    if (shouldBreak)
                        break; 
                    // PhotoShareDownload leaving sharedRoot: its observer, if any, is stopped and
                    // dropped from the map.
                    if (watchPath.equals(sharedRoot) && "PhotoShareDownload".equals(path)) {
                        PathObserver observer = observers.get(watchPath + "/" + path);
                        if (observer != null) {
                            observers.remove(watchPath + "/" + path);
                            observer.stopWatching();
                        }
                        break;
                    }
                    
                    // Exact key lookup, so only entries owned as direct children match. When the
                    // first segment of a deeper pending path is deleted, nothing is found here,
                    // because that path is still missing.
                    LinkDirectory linkDir = LinkDirectoryObserver.PathObserver.this.linkDirs.get(path);
        
                    if (linkDir != null) {
                        ElneDorLog.debugLog("PathObserver", "report delete ", path);
                        LinkDirectoryObserver.this.removeLink(linkDir);
        
                        File dest = new File(LinkDirectoryObserver.PathObserver.this.watchPath, path);
                        // For the vanished entry this normally returns watchPath itself, so the
                        // entry stays here to catch the source being created again. It moves up
                        // only if watchPath is gone too.
                        PathInfo pathInfo = LinkDirectoryObserver.this.splitToWatchPath(dest);
                        ElneDorLog.debugLog("PathObserver", "exist parent path = ", pathInfo.parentPath);
                        if (LinkDirectoryObserver.PathObserver.this.watchPath.equals(pathInfo.parentPath)) {
                            ElneDorLog.detailLog("PathObserver", "we should use this observer follow-up, do nothing");
                            
                            break;
                        } 
                        PathObserver observer = LinkDirectoryObserver.this.observers.get(pathInfo.parentPath);
                        if (observer == null) {
                            observer = new PathObserver(pathInfo.parentPath);
                            LinkDirectoryObserver.this.observers.put(pathInfo.parentPath, observer);
                            ElneDorLog.debugLog("PathObserver", "Create observer for ", pathInfo.parentPath);
                        } 
                        observer.addChildPath(pathInfo.relativePath, linkDir);
        
                        observer.startWatching();
                        ElneDorLog.debugLog("PathObserver", "Observer = ", LinkDirectoryObserver.PathObserver.this.watchPath, " remove watch path = ", path);
                        removeChildPath(path);
                        if (linkDirs.size() == 0) {
                            ElneDorLog.debugLog("PathObserver", "Remove observer = ", LinkDirectoryObserver.PathObserver.this.watchPath);
                            LinkDirectoryObserver.this.observers.remove(LinkDirectoryObserver.PathObserver.this.watchPath);
                            stopWatching();
                        }  
                    } else {
                        // Not a tracked source, but possibly an intermediate directory with its
                        // own observer. Tracked sources among its entries are reported removed,
                        // and its entries move up to the nearest existing ancestor, with
                        // the missing part prefixed. Example: /r/a holding "b/c" is deleted, so /r
                        // receives "a/b/c".
                        String newPath = LinkDirectoryObserver.PathObserver.this.watchPath + "/" + path;
                        PathObserver observer = LinkDirectoryObserver.this.observers.get(newPath);
                        if (observer != null) {
                            ElneDorLog.debugLog("PathObserver", "remove path = ", path, ", update observer = ", newPath);
                            File dest = new File(newPath);
                            PathInfo pathInfo = LinkDirectoryObserver.this.splitToWatchPath(dest);
        
                            PathObserver observer1 = LinkDirectoryObserver.this.observers.get(pathInfo.parentPath);
                            ElneDorLog.debugLog("PathObserver", "parent observer = ", pathInfo.parentPath);
                            if (observer1 == null) {
                                observer1 = new PathObserver(pathInfo.parentPath);
                                LinkDirectoryObserver.this.observers.put(pathInfo.parentPath, observer1);
                            } 
        
                            // Each moved entry is reported removed only if the link list still
                            // contains it; pending entries move without a callback.
                            for (Iterator<Map.Entry<String, LinkDirectory>> it = observer.linkDirs.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<String, LinkDirectory> entry = it.next();
                                boolean tracked;
                                synchronized (LinkDirectoryObserver.this.lock) {
                                    tracked = LinkDirectoryObserver.this.linkDirs.contains(entry.getValue());
                                }
                                if (tracked)
                                    LinkDirectoryObserver.this.removeLink(entry.getValue());
                                observer1.addChildPath(pathInfo.relativePath + "/" + entry.getKey(), entry.getValue());
                            } 
        
                            // The parent observer takes over before the emptied one is dropped and
                            // stopped. Both this DELETE and the DELETE_SELF of the same directory
                            // can arrive, and whichever runs second finds no observer in the map
                            // and does nothing.
                            observer1.startWatching();
                            LinkDirectoryObserver.this.observers.remove(newPath);
                            observer.stopWatching();
                        } 
                    } 
                    break;
                case 1024:
                    ElneDorLog.debugLog("PathObserver", "realEvent: ", eventName(event), " , path:", path);
                    // The watched directory itself is gone. As in the DELETE branch, its entries
                    // move to the nearest existing ancestor with the missing part prefixed, but no
                    // link is reported removed here.
                    String selfPath = LinkDirectoryObserver.PathObserver.this.watchPath;
                    PathObserver observer = LinkDirectoryObserver.this.observers.get(selfPath);
                    if (observer != null) {
                        File dest = new File(selfPath);
                        PathInfo pathInfo = LinkDirectoryObserver.this.splitToWatchPath(dest);
                        PathObserver observer1 = LinkDirectoryObserver.this.observers.get(pathInfo.parentPath);
        
                        ElneDorLog.debugLog("PathObserver", "parent observer = ", pathInfo.parentPath);
                        if (observer1 == null) {
                            observer1 = new PathObserver(pathInfo.parentPath);
                            LinkDirectoryObserver.this.observers.put(pathInfo.parentPath, observer1);
                        } 
        
                        for (Iterator<Map.Entry<String, LinkDirectory>> it = observer.linkDirs.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, LinkDirectory> entry = it.next();
                            observer1.addChildPath(pathInfo.relativePath + "/" + (String)entry
                                    .getKey(), entry.getValue());
                        } 
        
                        observer1.startWatching();
                        LinkDirectoryObserver.this.observers.remove(selfPath);
                        observer.stopWatching();
                    } 
                    break;
            } 
            }
        }
    
        @Override
        public void startWatching() {
            // Starting is skipped while the directory is missing. Such an observer stays in the
            // map, unstarted, until a later startWatching call finds the directory present.
            File watchFile = new File(this.watchPath);
            if (!watchFile.exists()) {
                ElneDorLog.debugLog("PathObserver", "file ", this.watchPath, " not exist, return!");
                return;
            } 
            super.startWatching();
        }
    
        @Override
        public void stopWatching() {
            super.stopWatching();
        }
    }
    
    // Registers the direct subdirectories of a shared folder as links.
    private void addSubDirectories(String subPath) {
        // The shared folder gets an observer here but is not started; startWatchingAll starts it.
        // Links found here are not reported to the listener. A missing folder, an unresolved path
        // or a null listing adds no links.
        PathObserver observer;
        // subPath is relative to sharedRoot, so initRoots must have run first.
        File dir = new File(sharedRoot, subPath);
        if (!dir.exists()) return;
        ElneDorLog.detailLog("LinkFileObserver", new Object[] { "addSubDirsIntoLinks" });
        String path = FileUtils.getCanonicalPath(dir);
        if (path == null) {
            return;
        }
        observer = this.observers.get(path);
        if (observer == null) {
            observer = new PathObserver(path);
            this.observers.put(path, observer);
        } 
        // listFiles returns null on an I/O error or when dir is not a directory.
        File[] files = dir.listFiles();
        if (files == null)
            return; 
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String srcDir = FileUtils.getCanonicalPath(file);
            // Each allowed subdirectory with a resolvable canonical path becomes a link to the
            // fixed target, using its own name as the link name.
            if (srcDir != null && file.isDirectory() && isAllowedName(subPath, file.getName())) {
                String mtpPath = "/data/samba_share";
                LinkDirectory linkDir = new LinkDirectory(srcDir, mtpPath, file.getName());
                synchronized (this.lock) {
                    this.linkDirs.add(linkDir);
                } 
            }
        } 
    }

    /**
     * Sources are relative to sharedRoot. Existing ones become links at once, without a listener
     * call. Missing ones are waited for from their nearest existing ancestor. Observers are only
     * created here; startWatchingAll starts them.
     */
    LinkDirectoryObserver(LinkDirectory[] linkDirs, LinkDirectoryListener listener) {

        PathObserver observer;

        ElneDorLog.logInfo("LinkFileObserver", "enter LinkFileObserver");
        this.listener = listener;
        initRoots();
        for (int i = 0; i < linkDirs.length; i++) {
            LinkDirectory linkDir = linkDirs[i];
            String sourceDir = linkDir.getSourceDir();
            if (sourceDir == null)
                continue; 
            File destFile = new File(this.sharedRoot, sourceDir);
            if (destFile.exists()) {
                String parentPath = destFile.getParent();
                String srcDir = FileUtils.getCanonicalPath(destFile);
                // A new LinkDirectory holds the canonical source; in this branch the caller's
                // object is left unchanged.
                LinkDirectory l = new LinkDirectory(srcDir, linkDir.mLinkDir, linkDir.mLinkName);
                synchronized (this.lock) {
                    this.linkDirs.add(l);
                } 
                observer = this.observers.get(parentPath);
                if (observer == null) {
                    observer = new PathObserver(parentPath);
                    this.observers.put(parentPath, observer);
                } 
                // Observed from its parent and keyed by its last segment, so a later DELETE of it
                // is caught there.
                observer.watchLink(l);
                continue;
            } 
            // The source does not exist yet: watch its nearest existing ancestor
            PathInfo pathInfo = splitToWatchPath(destFile);
            observer = this.observers.get(pathInfo.parentPath);
            if (observer == null) {
                observer = new PathObserver(pathInfo.parentPath);
                this.observers.put(pathInfo.parentPath, observer);
            } 
            // In this branch the caller's own object is kept, and its mSrcDir is overwritten with
            // the canonical form of the missing path.
            LinkDirectory newLink = linkDir;
            newLink.mSrcDir = FileUtils.getCanonicalPath(destFile);
            observer.addChildPath(pathInfo.relativePath, newLink);
        } 
        // These link the present subdirectories and create, unstarted, the observers through which
        // later ones are linked by handleSharedEvent.
        addSubDirectories("Pictures");
        addSubDirectories("PhotoShareDownload");
    }

    /**
     * Only entries of Pictures are filtered: a name in SyncDirNames.syncDirNames is refused, and
     * any other folder allows every name.
     */
    private boolean isAllowedName(String dirPath, String dirName) {
        if ("Pictures".equals(dirPath)) {
            for (int i = 0; i < SyncDirNames.syncDirNames.length; i++) {
                if (SyncDirNames.syncDirNames[i].equals(dirName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * No duplicate check, so a link added twice appears twice in getLinks. The listener is called
     * after lock is released.
     */
    private void addLink(LinkDirectory linkDir) {
        synchronized (this.lock) {
            this.linkDirs.add(linkDir);
        }
        this.listener.onLinkAdded(linkDir);
    }

    /**
     * Matches by mLinkName only, so every link with that name is removed, whatever its source. The
     * listener is told even when nothing matched.
     */
    private void removeLink(LinkDirectory linkDir) {
        synchronized (this.lock) {
            Iterator<LinkDirectory> it = this.linkDirs.iterator();
            while (it.hasNext()) {
                LinkDirectory linkDir1 = it.next();
                if (linkDir1.mLinkName.equals(linkDir.mLinkName))
                    it.remove();
            }
        }
        this.listener.onLinkRemoved(linkDir);
    }

    /**
     * Returns fresh copies, with every occurrence of sharedRoot in each source replaced by
     * storagePath. Example: for storage /storage/sdcard1 the root is /mnt/media_rw/sdcard1, so
     * /mnt/media_rw/sdcard1/Pictures/A becomes /storage/sdcard1/Pictures/A. On emulated storage
     * both paths are equal, and sources are returned unchanged.
     */
    LinkDirectory[] getLinks() {
        synchronized (this.lock) {
            int size = this.linkDirs.size();
            LinkDirectory[] result = new LinkDirectory[size];
            for (int i = 0; i < size; i++) {
                LinkDirectory l = this.linkDirs.get(i);
                result[i] = new LinkDirectory();
                result[i].mSrcDir = l.mSrcDir;
                result[i].mSrcDir = result[i].mSrcDir.replace(this.sharedRoot,
                        this.storagePath);
                result[i].mLinkDir = l.mLinkDir;
                result[i].mLinkName = l.mLinkName;
            } 
            return result;
        } 
    }

    // Walks up to the nearest existing directory, collecting the missing part as a relative path.
    private PathInfo splitToWatchPath(File file) {
        PathInfo pathInfo = new PathInfo();
        File dest = file;
        // Example: for /r/a/b/c with only /r present, relativePath grows "c", then "b/c", then
        // "a/b/c", and parentPath is /r.
        while (!dest.exists()) {
            if (pathInfo.relativePath == null) {
                pathInfo.relativePath = dest.getName();
            } else {
                pathInfo.relativePath = dest.getName() + "/" + pathInfo.relativePath;
            } 
            String parentPath = dest.getParent();
            // The loop stops at the filesystem root, which then becomes parentPath.
            if (parentPath == null)
                break; 
            dest = new File(dest.getParent());
        } 
        pathInfo.parentPath = FileUtils.getCanonicalPath(dest);
        return pathInfo;
    }

    private void initRoots() {
        File localFile = Environment.getExternalStorageDirectory();
        String externalStorageDirectory = localFile.getPath();
        File shareFile = new File(externalStorageDirectory);
        String shareName = shareFile.getName();
        // Example: /storage/emulated/0 keeps the root /storage/emulated/0, while /storage/sdcard1
        // maps to /mnt/media_rw/sdcard1.
        String sharedRootPath = externalStorageDirectory.startsWith("/storage/emulated") ? ("/storage/emulated/" + shareName) : ("/mnt/media_rw/" + shareName);

        String storagePath = externalStorageDirectory;
        String sharedRoot = sharedRootPath;
        this.storagePath = storagePath;
        this.sharedRoot = sharedRoot;
    }

    /**
     * Handles only entries directly in sharedRoot/Pictures or sharedRoot/PhotoShareDownload. event
     * 0 adds a link for a directory, 1 removes one, and any other value returns false. Excluded
     * names, and non-directories on event 0, return false, so the caller goes on to the
     * pending-path logic.
     */
    private boolean handleSharedEvent(String parentPath, String sharedPath, String path, int event) {
        // The entry must sit directly in the shared folder; a watchPath at any other depth never
        // equals sharedDir.
        String sharedDir = this.sharedRoot + "/" + sharedPath;
        if (!parentPath.equals(sharedDir))
            return false; 
        if (!isAllowedName(sharedPath, path))
            return false; 
        String f = "/data/samba_share";
        // The link is rebuilt from the event alone; removal uses only its name.
        LinkDirectory linkDir = new LinkDirectory(parentPath + "/" + path, f, path);
        switch (event) {
            case 0:
                if (!new File(parentPath, path).isDirectory())
                    return false;
                addLink(linkDir);
                return true;
            case 1:
                removeLink(linkDir);
                return true;
        } 
        return false;
    }

    void startWatchingAll() {
        synchronized (this.observers) {
            // Observers whose directory is missing are skipped by startWatching. The watching flag
            // is set afterwards under a separate monitor.
            for (Iterator<PathObserver> iterator = this.observers.values().iterator(); iterator.hasNext(); ) {
                PathObserver observer = iterator.next();
                observer.startWatching();
            }
        }
        synchronized (this) {
            this.watching = true;
        } 
    }

    /**
     * Does nothing unless startWatchingAll ran, so a repeated call is a no-op.
     */
    void stopWatchingAll() {
        synchronized (this) {
            if (!this.watching)
                return; 
            this.watching = false;
        } 
        synchronized (this.observers) {
            for (Iterator<PathObserver> iterator = this.observers.values().iterator(); iterator.hasNext(); ) {
                PathObserver observer = iterator.next();
                observer.stopWatching();
            }
        }
    }
}
