/*
 * Builds a JSON body from the fragment's agreement id and UserSession.userId, encrypts it with
 * DesUtils.KEY, and sends it as a "clxy_hc" request through ArchiveDownloader. It then emits the
 * returned Settings2, if there is one, and completes. Each subscription sends its own request.
 */
package app.customer.ui;

import app.config.UserSession;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class ClxyUploadTask implements ObservableOnSubscribe<Settings2> {

        public final RedFlushFragment RedFlushFragment;

        /**
         * A null response emits nothing but still completes, so subscribers see an empty stream.
         * Exceptions from building, encrypting or requesting leave subscribe before onComplete is
         * called.
         */
        @Override
        public void subscribe(ObservableEmitter<Settings2> none) throws Exception {
                JSONObject jsonCfg = new JSONObject();
                jsonCfg.put("clxyid", RedFlushFragment.agreement.id.toString());
                jsonCfg.put("yhid", UserSession.userId);
                String params = jsonCfg.toString();
                String input = DesUtils.encrypt(params, DesUtils.KEY);
                Settings2 config = new ArchiveDownloader().requestWithTimeout("clxy_hc", input);
                if(config != null) {
                        none.onNext(config);
                }
                none.onComplete();
        }

        public ClxyUploadTask(final RedFlushFragment sender) {
                super();
                this.RedFlushFragment = sender;
        }
}
