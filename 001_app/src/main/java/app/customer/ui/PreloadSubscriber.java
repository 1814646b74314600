/*
 * Emits nothing; it only downloads the company archive when subscribed, then completes.
 */
package app.customer.ui;

import app.sales.query.ArchiveDownloader;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class PreloadSubscriber implements ObservableOnSubscribe<Object> {
   public PreloadSubscriber(AgreementEditFragment fragment) {
   }

   @Override
   public void subscribe(ObservableEmitter<Object> emitter) throws InterruptedException, ExecutionException, TimeoutException {
      // download the archive, then complete the stream
      ArchiveDownloader archives = new ArchiveDownloader();
      // This runs on the subscribing thread and blocks it until the download is done. Any
      // exception thrown here skips onComplete.
      archives.downloadCompanyArchive();
      emitter.onComplete();
   }
}
