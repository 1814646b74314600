/*
 * Splits an order phrase into words with a segmentation client and emits the product keyword to
 * search for. When there are more than two words, it also stores a GiftUnit on the fragment, built
 * from the trailing unit and quantity words. SearchQuerySubscriber later attaches that GiftUnit to
 * a single matching row.
 */
package app.checkout.en;

import android.util.Log;

import app.sales.GiftUnit;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.NumberUtils;


import speech.segment.SegmentClient;
import speech.segment.SegmentResult;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

public class TranslateSubscriber implements ObservableOnSubscribe<String> {
    public final SalesCartFragment owner;
    public final String query;

    public TranslateSubscriber(SalesCartFragment owner, String query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void subscribe(ObservableEmitter<String> e) {
        SegmentClient segmentClient = new SegmentClient();
        Log.d(SegmentClient.TAG, ValueHelper.newBuilder("subscribe: 接受到的").append(query).toString());
        // The whole query is kept when segmentation fails or returns two words or fewer.
        String keyword = query;
        try {
            SegmentResult result = segmentClient.segment(query);
            // The last two words are the unit and the quantity, the rest is the keyword.
            if (result.code.equals("0") && result.data != null && result.data.words != null && result.data.words.size() > 2) {
                owner.giftUnit = new GiftUnit();
                owner.giftUnit.unitName = result.data.words.get(result.data.words.size() - 1);
                owner.giftUnit.quantity = NumberUtils.chineseToInt(result.data.words.get(result.data.words.size() - 2));
                if (result.data.words.get(0).indexOf("赠") >= 0)
                    owner.giftUnit.hasGift = true;
                keyword = "";
                // Words [赠送, 苹果, 三, 箱] give unit 箱, quantity chineseToInt(三), hasGift true and
                // keyword 苹果. The gift words are stripped only while the first word alone forms
                // the keyword.
                for (int i = 0; i < result.data.words.size() - 2; i++) {
                    keyword = keyword + result.data.words.get(i);
                    if (i == 0)
                        keyword = keyword.replace("赠送", "").replace("赠品", "").replace("赠", "");
                }
            }
        } catch (Exception ex) {
            // Errors are only logged, so a segmentation failure still ends in an emitted keyword
            // and completion.
            SalesQueries.writeLog("NLP转译错误", ex.getMessage());
        }

        ObservableEmitter<String> emitter = e;
        emitter.onNext(keyword);
        emitter.onComplete();
    }
}
