package norvatix.photo.android.app.addquick.b;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A disk cache of one file per key, kept under a total size by removing the least recently used
 * entries. Each operation is appended to a journal, from which open() rebuilds the entries.
 *
 * Journal lines after the header: "DIRTY key" (an edit began), "CLEAN key length" (an edit was
 * committed), "REMOVE key" (an edit was aborted or the entry removed) and "READ key".
 */
public final class DiskJournal {

    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    static final String MAGIC = "norvatix.DiskJournal";
    static final String VERSION = "1";

    /**
     * Redundant journal lines past which the journal is rebuilt.
     */
    static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    private final File directory;
    private final File journalFile;
    private final File journalFileTmp;
    private final long maxSize;
    private long size;

    /**
     * Appends to the journal; null once closed.
     */
    Writer writer;

    /**
     * Journal lines that no longer describe an entry.
     */
    int redundantOpCount;

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final CacheTrimCallable cleanupCallable = new CacheTrimCallable(this);

    private DiskJournal(File directory, long maxSize) {
        this.directory = directory;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.journalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, made if missing, reading its journal; an unreadable journal
     * starts the cache empty.
     */
    public static DiskJournal open(File directory, long maxSize) throws IOException {
        DiskJournal cache = new DiskJournal(directory, maxSize);
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
                cache.writer = newJournalWriter(cache.journalFile, true);
                return cache;
            } catch (IOException e) {
                cache.lruEntries.clear();
                cache.size = 0;
            }
        }
        deleteContents(directory);
        cache.rebuildJournal();
        return cache;
    }

    private static Writer newJournalWriter(File file, boolean append) throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append),
                StandardCharsets.US_ASCII));
    }

    private void readJournal() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(journalFile), StandardCharsets.US_ASCII))) {
            if (!MAGIC.equals(reader.readLine()) || !VERSION.equals(reader.readLine())
                    || !"".equals(reader.readLine())) {
                throw new IOException("unexpected journal header");
            }
            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
                lineCount++;
            }
            redundantOpCount = lineCount - lruEntries.size();
        }
        // Edits left open by a crash are dropped with their files.
        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                size += entry.length;
            } else {
                entry.currentEditor = null;
                entry.getDirtyFile().delete();
                entry.getCleanFile().delete();
                i.remove();
            }
        }
    }

    private void readJournalLine(String line) throws IOException {
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String key = parts[1];
        if (parts[0].equals(REMOVE) && parts.length == 2) {
            lruEntries.remove(key);
            return;
        }
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        }
        if (parts[0].equals(CLEAN) && parts.length == 3) {
            entry.readable = true;
            entry.currentEditor = null;
            try {
                entry.length = Long.parseLong(parts[2]);
            } catch (NumberFormatException e) {
                throw new IOException("unexpected journal line: " + line);
            }
        } else if (parts[0].equals(DIRTY) && parts.length == 2) {
            entry.currentEditor = new Editor(entry);
        } else if (!(parts[0].equals(READ) && parts.length == 2)) {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /**
     * Writes a new journal that holds only the current entries, replacing the old one.
     */
    synchronized void rebuildJournal() throws IOException {
        if (writer != null) {
            writer.close();
        }
        directory.mkdirs();
        try (Writer w = newJournalWriter(journalFileTmp, false)) {
            w.write(MAGIC + "\n" + VERSION + "\n\n");
            for (Entry entry : lruEntries.values()) {
                if (entry.currentEditor != null) {
                    w.write(DIRTY + ' ' + entry.key + '\n');
                } else {
                    w.write(CLEAN + ' ' + entry.key + ' ' + entry.length + '\n');
                }
            }
        }
        if (!journalFileTmp.renameTo(journalFile)) {
            throw new IOException("cannot rename " + journalFileTmp);
        }
        writer = newJournalWriter(journalFile, true);
    }

    /**
     * Returns a stream of the entry's value, or null when there is none.
     */
    public synchronized InputStream get(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream in;
        try {
            in = new FileInputStream(entry.getCleanFile());
        } catch (FileNotFoundException e) {
            // The cache folder was deleted from outside.
            return null;
        }
        redundantOpCount++;
        writer.write(READ + ' ' + key + '\n');
        if (journalRebuildRequired()) {
            executor.submit(cleanupCallable);
        }
        return in;
    }

    /**
     * Returns an editor for the entry, or null when another edit of it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        if (!directory.isDirectory()) {
            // The cache folder was deleted from outside: its entries are gone, start again.
            lruEntries.clear();
            size = 0;
            redundantOpCount = 0;
            rebuildJournal();
        }
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        writer.write(DIRTY + ' ' + key + '\n');
        writer.flush();
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        File dirty = entry.getDirtyFile();
        if (entry.currentEditor != editor || lruEntries.get(entry.key) != entry || writer == null) {
            // The entry was dropped while being edited.
            dirty.delete();
            return;
        }
        if (success && dirty.exists()) {
            // The rename replaces the old value, or leaves it when it fails.
            File clean = entry.getCleanFile();
            if (dirty.renameTo(clean)) {
                size = size - entry.length + clean.length();
                entry.length = clean.length();
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        dirty.delete();
        entry.currentEditor = null;
        redundantOpCount++;
        if (success || entry.readable) {
            entry.readable = true;
            writer.write(CLEAN + ' ' + entry.key + ' ' + entry.length + '\n');
        } else {
            lruEntries.remove(entry.key);
            writer.write(REMOVE + ' ' + entry.key + '\n');
        }
        writer.flush();
        if (size > maxSize || journalRebuildRequired()) {
            executor.submit(cleanupCallable);
        }
    }

    /**
     * True when the journal has at least the threshold of redundant lines, and more of them than
     * entries.
     */
    boolean journalRebuildRequired() {
        return redundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD
                && redundantOpCount >= lruEntries.size();
    }

    /**
     * Removes least recently used entries until the total size is within the maximum.
     */
    synchronized void trimToSize() throws IOException {
        Iterator<Map.Entry<String, Entry>> i = lruEntries.entrySet().iterator();
        while (size > maxSize && i.hasNext()) {
            Entry entry = i.next().getValue();
            if (entry.currentEditor != null) {
                continue;
            }
            entry.getCleanFile().delete();
            size -= entry.length;
            redundantOpCount++;
            writer.write(REMOVE + ' ' + entry.key + '\n');
            i.remove();
        }
    }

    /**
     * True once close() or delete() has run.
     */
    public synchronized boolean isClosed() {
        return writer == null;
    }

    /**
     * Trims the cache and writes the journal to disk.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        writer.flush();
    }

    /**
     * Aborts edits in progress, trims the cache and closes the journal; closing twice does nothing.
     */
    public synchronized void close() throws IOException {
        if (writer == null) {
            return;
        }
        for (Entry entry : new ArrayList<>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        trimToSize();
        writer.close();
        writer = null;
    }

    /**
     * Closes the cache and deletes its folder's contents.
     */
    public synchronized void delete() throws IOException {
        close();
        deleteContents(directory);
    }

    private void checkNotClosed() {
        if (writer == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    /**
     * Writes one entry's value; commit() or abort() ends the edit.
     */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * Returns a stream to write the new value to; the cache folder is made again if missing.
         */
        public OutputStream newOutputStream() throws IOException {
            synchronized (DiskJournal.this) {
                File dirty = entry.getDirtyFile();
                try {
                    return new FileOutputStream(dirty);
                } catch (FileNotFoundException e) {
                    directory.mkdirs();
                    return new FileOutputStream(dirty);
                }
            }
        }

        /**
         * Makes the written value the entry's value.
         */
        public void commit() throws IOException {
            completeEdit(this, true);
        }

        /**
         * Drops the written value and keeps the previous one, if any.
         */
        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String key;
        private long length;
        private boolean readable;
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
        }

        File getCleanFile() {
            return new File(directory, key + ".0");
        }

        File getDirtyFile() {
            return new File(directory, key + ".0.tmp");
        }
    }
}
