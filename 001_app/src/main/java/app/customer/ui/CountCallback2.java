/*
 * Upload listener that holds its owning ListFragment and declares no methods of its own.
 */
package app.customer.ui;

import app.sales.query.UploadManager;

public class CountCallback2 implements UploadManager.UploadListener {
        public final ListFragment owner;

        public CountCallback2(ListFragment owner) {
            this.owner = owner;
        }

    }
