/*
 * Gson target for the segmentation reply: a code and a word list, keeping empty defaults when
 * those fields are absent.
 */
package speech.segment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SegmentResult {

    @SerializedName("code")
    public String code = "";
    @SerializedName("data")
    public Payload data = new Payload();

    public static class Payload {
        @SerializedName("word")
        public List<String> words = new ArrayList<>();
    }
}
