/*
 * Finds, for each requested path, a file below the scan roots that has the same file name.
 * addScanRoot() and addName() come first. resolve() then walks each root depth-first once,
 * collects every file whose simple name was requested, and picks one candidate per requested path.
 * getResolved() is valid only after that, and adding after resolve() throws. Directories whose
 * top-level path component is in the ignored set are skipped.
 */
package de.calbeto.musicfolderplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Looks up files by name below the scan roots. If several candidates share a name,
 * the one whose path has the longest common ending with the requested path wins.
 */
public class FileResolver {

    /**
     * A sorted set, so a duplicate root is scanned once and roots are scanned in path order.
     */
    private final Set<File> scanRoots = new TreeSet<>();

    private boolean resolveDone = false;

    private final Map<String,ResolveEntry> entries=new HashMap<String,ResolveEntry>();
    /**
     * Keyed by simple file name; requested paths that share a name share one candidate list.
     */
    private final Map<String,List<File>> candidatesByName = new HashMap<String,List<File>>();
    private final Set<String> names = new HashSet<String>();

    //top-level directory names whose contents are never scanned
    private Set<String> ignoredNames = defaultIgnoredNames();

    //number of directories listed
    private long scanCount=0;


    /**
     * The entry is keyed by the whole string and matched by its last component, e.g. "Album/a.mp3"
     * collects every file named a.mp3.
     */
    public void addName(String name){
        ensureNotResolved();
        ResolveEntry re = new ResolveEntry(name);
        entries.put(name, re);
        String sName = re.file.getName();
        candidatesByName.put(sName,new ArrayList<File>(1));
        this.names.add(sName);
    }

    public void addScanRoot (File dir){
        ensureNotResolved();
        if (!dir.isAbsolute()) throw new IllegalArgumentException("Scan root paths must be absolute.");
        scanRoots.add(dir);
    }

    public void resolve(){
        scanAll();
        assignResults();
        resolveDone = true;
    }

    public File getResolved(String originalName){
        if (!resolveDone) throw new RuntimeException("Invoke resolve before retrieving resolve results.");
        // The name must have been added; the lookup uses the exact string given to addName().
        return entries.get(originalName).match;
    }

    //--- INTERNALS ---

    private void scanDirectory(File top){
        // Subdirectories are only recursed into after isDirectory(), so this can only fire for a
        // scan root.
        if (!top.isDirectory()) throw new RuntimeException("ScanRoot must be a directory: "+top);
        File[] children;
        try{
            scanCount++;
            children = top.listFiles();
        }catch(Exception e){
            System.err.println("Failed to list contents of directory "+top+" --> ignoring.");
            return;
        }
        // listFiles() gives null for unreadable directories; they are skipped like listing
        // failures.
        if (children==null) return;
        for (File child:children){
            if (isIgnored(child)) continue;
            String chName = child.getName();
            boolean interesting = child.isFile()&&names.contains(chName);
            if (interesting)
                candidatesByName.get(chName).add(child);
            if (child.isDirectory())
                scanDirectory(child);
        }
    }

    private void scanAll(){
        for (File dir:scanRoots){
            scanDirectory(dir);
        }
    }

    private void ensureNotResolved(){
        if (resolveDone) throw new RuntimeException("It is not allowed to add more files to resolve after resolving has been executed.");
    }

    private Set<String> defaultIgnoredNames(){
        Set<String> ignoredNames = new TreeSet<String>();

        ignoredNames.add("acct");
        ignoredNames.add("cache");
        ignoredNames.add("d");
        ignoredNames.add("dev");
        ignoredNames.add("etc");
        ignoredNames.add("init");
        ignoredNames.add("proc");
        ignoredNames.add("root");
        ignoredNames.add("sbin");
        ignoredNames.add("sys");
        ignoredNames.add("system");
        ignoredNames.add("vendor");
        return ignoredNames;
    }


    /**
     * Returns the first component below the filesystem root: for /proc/1/stat the loop moves last
     * up to /proc and returns "proc".
     */
    private String rootName(File f){
        File parent =f.getParentFile();
        File last=f;
        while(true){
            if (parent==null||parent.getParentFile()==null)
                return last.getName();
            else {
                last = parent;
                parent=parent.getParentFile();
            }
        }
    }

    private boolean isIgnored(File f){
        String rootName = rootName(f);
        return ignoredNames.contains(rootName);
    }

    /**
     * Lower-casing and unifying separators make the comparison ignore case and separator style;
     * reversing turns a common ending into a common prefix.
     */
    private String reversePath(File a){
        //reversed path with lower-case characters and unified as forward slash paths
        String pa = a.getAbsolutePath();
        pa = pa.toLowerCase();
        pa = pa.replace('\\', '/');
        char ca[]=pa.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i =0;i<ca.length;i++){
            sb.append(ca[ca.length-i-1]);
        }
        return sb.toString();
    }

    /**
     * Example: a requested /x/album/t.mp3 shares "/album/t.mp3" (12 chars) with /music/Album/t.mp3
     * but only "/t.mp3" (6) with /music/Other/t.mp3, so the first one wins.
     */
    private int commonEndingLength(File a, File b){
        String sa = reversePath(a);
        String sb = reversePath(b);
        int len = Math.min(sb.length(),sa.length());
        int s;
        for (s=0;s<len&&sa.charAt(s)==sb.charAt(s);s++){ }
        return s;
    }

    private void assignResults(){
        for (ResolveEntry re:entries.values()){
            List<File> candidates = candidatesByName.get(re.file.getName());
            File best;
            // A requested path with no file of its name below any root resolves to null.
            if (candidates.size()==0) {
                best = null;
            }else if (candidates.size()==1){
                best = candidates.get(0);
            }else{
                best = bestMatch(re.file, candidates);
            }
            re.match = best;
        }
    }

    private File bestMatch(File sFile, List<File> candidates){
        File best = null;
        int bestMatchLength = -1;
        for (File candidate:candidates){
            int l = commonEndingLength(sFile,candidate);
            // The strict comparison keeps the earliest candidate on a tie, which follows root
            // order and listFiles() order.
            if (l>bestMatchLength){
                bestMatchLength =l;
                best = candidate;
            }
        }
        return best;
    }

    private static class ResolveEntry{

        private final File file;
        public File match;

        public ResolveEntry(String name){
            this.file=new File(name);
        }
    }


}
