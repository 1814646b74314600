/*
 * Runs one piece of recognized speech through a word-segmentation service and emits the text to
 * search with. When the service succeeds with at least three words, the last word becomes a unit
 * name, the second-to-last becomes a quantity, and the remaining words are joined as the search
 * text. Any other outcome emits the original text unchanged and leaves the owner's scanTask null.
 */
package app.stocktake;

import app.sales.GiftUnit;
import app.sales.query.SalesQueries;
import app.util2.NumberUtils;

import speech.segment.SegmentClient;
import speech.segment.SegmentResult;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


public class NlpParseTask implements ObservableOnSubscribe<String> {

    public final StockCountFragment owner;
    public final String text;

    public NlpParseTask(StockCountFragment owner, String content) {
        this.owner = owner;
        this.text = content;
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) {
        SegmentClient client = new SegmentClient();
        String parsedText = text;
        // The unit from an earlier parse is cleared first, so a failed or short parse never leaves
        // a stale unit behind.
        owner.scanTask = null;
        try {
            //查询NLP，准备识别结果
            SegmentResult parseResult = client.segment(text);

            if (parseResult.code.equals("0")) {
                //查询成功
                if (parseResult.data != null && parseResult.data.words != null && parseResult.data.words.size() > 2) {
                    //至少三个符号
                    owner.scanTask = new GiftUnit();
                    // For words [w0, w1, w2, w3], w3 becomes the unit name, w2 becomes the
                    // quantity, and only w0 and w1 remain for the search text.
                    owner.scanTask.unitName = parseResult.data.words.get(parseResult.data.words.size() - 1);
                    owner.scanTask.quantity = NumberUtils.chineseToInt(parseResult.data.words.get(parseResult.data.words.size() - 2));
                    if (parseResult.data.words.get(0).indexOf("赠") >= 0) {
                        owner.scanTask.hasGift = true;
                    }
                    parsedText = "";
                    for (int ix = 0; ix < parseResult.data.words.size() - 2; ix++) {
                        //去掉语音里含有赠字眼的词
                        parsedText += parseResult.data.words.get(ix);
                        if (ix == 0) {
                            // Only the first word is stripped, and the two-character forms are
                            // removed before the single character so that they vanish whole.
                            parsedText = parsedText.replace("赠送", "").replace("赠品", "").replace("赠", "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a null code or a bad number, is logged and clears the unit;
            // the text still goes out.
            owner.scanTask = null;
            SalesQueries.writeLog("NLP转译错误", ex.getMessage());
        }

        // Text is emitted and the stream completed on every path, including after an exception.
        emitter.onNext(parsedText);
        emitter.onComplete();
    }
}
