package app.sales.query;

import app.sales.SalesDocument;

import java.util.UUID;
import java.util.concurrent.Callable;

// Uploads one stored document content (XS_DJNR) right after it was saved.
public class DjnrUploadCallable implements Callable<Boolean> {
    public final UUID documentId;

    public DjnrUploadCallable(UUID documentId) {
        this.documentId = documentId;
    }

    /**
     * Returns false only when no document has this id; anything upload() throws propagates out of
     * call().
     */
    @Override
    public Boolean call() throws Exception {
        SalesDocument document = SalesDocument.findById(documentId);
        if (document == null) {
            return false;
        }
        document.upload();
        return true;
    }
}
