/*
 * Shrinks the disk journal to its size limit while holding the journal's lock, and does nothing
 * when its writer is null. When a rebuild is required, it also rewrites the journal and zeroes its
 * redundant-operation count.
 */
package norvatix.photo.android.app.addquick.b;

import java.io.IOException;
import java.util.concurrent.Callable;

class CacheTrimCallable implements Callable<Void> {

  final DiskJournal journal;

  CacheTrimCallable(DiskJournal j) {
    journal = j;
  }

  @Override
  public Void call() throws IOException {
    synchronized (journal) {
      if (journal.writer == null) {
        return null;
      }
      journal.trimToSize();
      if (journal.journalRebuildRequired()) {
        journal.rebuildJournal();
        journal.redundantOpCount = 0;
      }
    }
    return null;
  }
}
