/*
 * Runs a speech-recognition session inside a dialog anchored at the bottom of the screen and hands
 * the recognized text to a VoiceResultCallback. startRecognition configures the SpeechRecognizer
 * and starts listening with recognizerListener. Volume updates travel through volumeHandler to
 * volumeView, and printResult merges each partial result into segments, whose joined text is shown
 * in resultView. Once the end of speech is detected and the last result arrives, the text goes to
 * resultCallback and the dialog closes. onPause stops listening and onResume restarts it, while
 * onDestroy releases the recognizer and deletes the recorded audio file.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.view.voice.line.VoiceLineView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.config.AppConfig;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 调用讯飞的语音API，进行语言识别。
 */
public class VoiceInputDialog extends DialogFragment {

    /**
     * Holds the simple name of DialogFragment, not of this class, and is used only as the tag of
     * the result debug log.
     */
    public String logTag = DialogFragment.class.getSimpleName();

    // 语言识别
    public SpeechRecognizer recognizer;
    // 文本提示
    public String[] items = null;
    public String[] values = null;
    public String[] labels = null;

    /**
     * 音量波形视图
     */
    public VoiceLineView volumeView;
    public TextView resultView;
    public TextView promptView;
    public TextView hintView;
    public TextView placeholderView;

    /**
     * 音频录制的文件地址。该地址可在处理完成后删除
     */
    public String audioPath = ValueHelper.appendTwoReturn(new StringBuilder(), AppConfig.baseDir, "msc/iat.wav");

    /**
     * 语言识别的回调
     */
    public VoiceResultCallback resultCallback = null;

    /**
     * 语言识别后的最终文本
     */
    public String recognizedText = "";

    /**
     * 动态修正模式下按序号保存的各片识别结果
     */
    private final LinkedHashMap<String, String> segments = new LinkedHashMap<>();

    /**
     * Volume readings pass through this main-looper handler so volumeView changes only on the main
     * thread; for example, volume 10 gives 20 dB and volume 100 gives 40, while 0 and 1 give 0.
     */
    public Handler volumeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (volumeView == null) return;

            int volume = msg.arg1;
            double db = 0;
            if (volume > 1) {
                db = 20 * Math.log10(volume);
            }
            // 进行音频绘制
            volumeView.setVolume((int) db);
        }
    };
    /**
     * speechEnded is set when the end of speech is detected and gates delivery in onResult;
     * resumePending marks a session stopped by onPause that onResume must restart.
     */
    public boolean speechEnded;
    public boolean resumePending = false;

    // 初始化讯飞监听器。只是判断是否启动完成
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // Any non-zero init code is logged and closes the dialog; code 0 changes nothing.
            if (code != 0) {
                ValueHelper.logConcat("上传热词失败,错误码：", code, ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
                dismiss();
            }
        }
    };

    // 语言识别过程回调
    public RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // 进行音频绘制
            Message message = volumeHandler.obtainMessage(0);
            message.arg1 = volume;
            message.sendToTarget();
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            speechEnded = true;
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // printResult returns the joined text of all segments so far, not just this piece;
            // empty text leaves the views unchanged, and hintView and resultView are used without
            // null checks once placeholderView exists.
            VoiceInputDialog dialog = VoiceInputDialog.this;
            String text = printResult(results);
            if (!text.isEmpty() && dialog.placeholderView != null) {
                dialog.recognizedText = text;
                dialog.placeholderView.setVisibility(View.GONE);
                dialog.hintView.setVisibility(View.GONE);
                dialog.resultView.setVisibility(View.VISIBLE);
                dialog.resultView.setText(dialog.recognizedText);
                Log.d(dialog.logTag, ValueHelper.newBuilder("printResult: ").append(dialog.recognizedText).toString());
            }

            // Delivery waits for both the end-of-speech flag and the last piece; the callback runs
            // only for non-empty text, but the dialog closes either way, and onDismiss then calls
            // resultCallback.onDismiss.
            if (VoiceInputDialog.this.speechEnded && isLast) {
                // 是否是最后一片结果
                if (VoiceInputDialog.this.resultCallback != null) {
                    String text2 = VoiceInputDialog.this.recognizedText;
                    // 如果里面的文字不为空则才进行
                    if (text2 != null && !text2.isEmpty()) {
                        UiHelper.showToast(VoiceInputDialog.this.recognizedText);
                        VoiceInputDialog.this.resultCallback.onRecognized(VoiceInputDialog.this.recognizedText);
                    }
                }
                VoiceInputDialog.this.dismiss();
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Errors only show a toast; the dialog stays open and no callback runs.
            UiHelper.showToast(error.getPlainDescription(true));
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    public VoiceInputDialog() {
        new LinkedHashMap<>();
    }

    /** resultCallback 的别名 */
    public VoiceResultCallback resultListener;
    /** labels / items / values 的别名：顶部提示、中间提示、示例 */
    public String[] listeningTexts, hintTexts, exampleTexts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resultCallback == null) {
            // Each alias is used only when its main field is still null at onCreate, so either
            // name works if it is set before the dialog is created.
            resultCallback = resultListener;
        }
        if (labels == null) {
            labels = listeningTexts;
        }
        if (items == null) {
            items = hintTexts;
        }
        if (values == null) {
            values = exampleTexts;
        }
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public static VoiceInputDialog newInstance() {
        Bundle args = new Bundle();
        // The instance is a VoiceRecognitionFragment with an empty argument bundle.
        VoiceInputDialog fragment = new VoiceRecognitionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // 结束的时候删除历史文件
        if (recognizer != null) {
            // The recognizer is stopped, cancelled and destroyed before the wav at audioPath is
            // deleted; the file is deleted whether or not a recognizer exists.
            recognizer.stopListening();
            recognizer.cancel();
            recognizer.destroy();
        }
        File audioFile = new File(audioPath);
        if (audioFile.exists()) {
            audioFile.delete();
        }
        super.onDestroy();
    }

    /**
     * 位置的调整。
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        //在下面代码中，修改以下数值达到修改dialog大小的目的
        params.y = 40;
        params.gravity = Gravity.BOTTOM;
        // Example: a display 1080 px wide gives a window 1036 px wide (1036.8 truncated), anchored
        // at the bottom 40 px up, with its height wrapping the content.
        params.width = (int) (dm.widthPixels * 0.96);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // 设置动画效果
        window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 识别过程中途离开画面时停止录音，返回画面后重新开始
        if (recognizer != null) {
            // resumePending is set only when a recognizer exists; onResume then calls
            // startRecognition again, which clears segments, so text from before the pause is not
            // joined with new results.
            recognizer.stopListening();// 停止录音
            resumePending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 如果是没有录音完成，则继续
        if (resumePending) {
            resumePending = false;
            startRecognition();
        }
    }

    /**
     * 停止听写并关闭；deliver 为 true 时先把已识别的文字交给 resultCallback。
     */
    public void stopVoice(boolean deliver) {
        if (recognizer != null) {
            recognizer.cancel();
        }
        // With deliver true and non-empty text, onRecognized runs before dismiss and so comes
        // before the onDismiss callback.
        if (deliver && resultCallback != null && recognizedText != null && !recognizedText.isEmpty()) {
            resultCallback.onRecognized(recognizedText);
        }
        dismiss();
    }

    /**
     * 开始语音的听写。
     */
    public final void startRecognition() {
        // recognizer must already be set because it is used without a null check; clearing
        // segments starts each session with no earlier pieces.
        segments.clear();
        // 清空参数
        recognizer.setParameter("params", null);
        // 设置听写引擎
        recognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        recognizer.setParameter("result_type", "json");
        // 设置语言
        recognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        recognizer.setParameter("accent", CurrentApplication.getAppComponent().preferences.getString("iat_language_preference", "mandarin"));
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter("vad_bos", CurrentApplication.getAppComponent().preferences.getString("iat_vadbos_preference", "4000"));
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognizer.setParameter("vad_eos", CurrentApplication.getAppComponent().preferences.getString("iat_vadeos_preference", "1000"));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        recognizer.setParameter("asr_ptt", CurrentApplication.getAppComponent().preferences.getString("iat_punc_preference", "0"));
        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        recognizer.setParameter("audio_format", "wav");
        recognizer.setParameter("asr_audio_path", audioPath);
        // 设置听写结果是否结果动态修正
        recognizer.setParameter("dwa", "wpgs");

        // 开始语音听写识别意图
        int ret = recognizer.startListening(recognizerListener);
        // A non-zero start code is only logged, and the dialog stays open without listening.
        if (ret != 0) {
            ValueHelper.logConcat("听写失败,错误码：", ret, ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
        }
    }

    /**
     * 解析讯飞返回的 JSON 结果，拼接其中各个词的识别文本。
     */
    private String printResult(RecognizerResult results) {
        String resultString = results.getResultString();
        StringBuffer resultBuffer = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(resultString);
            // Each entry in "ws" is a word, and only its first candidate in "cw" is used. On a
            // parse error, the segments gathered so far are joined and returned, possibly empty.
            JSONObject resultJson = new JSONObject(tokener);
            JSONArray words = resultJson.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 每个词取第一个候选结果
                resultBuffer.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
            // With dynamic correction, a result marked rpl gives in rg an inclusive range of
            // earlier sequence numbers that it replaces; for example, pieces 1 "今天" and 2 "天气"
            // followed by piece 3 "天气好" with rg [2,2] remove piece 2 and join to "今天天气好".
            if ("rpl".equals(resultJson.optString("pgs"))) {
                JSONArray range = resultJson.getJSONArray("rg");
                for (int i = range.getInt(0); i <= range.getInt(1); i++) {
                    segments.remove(String.valueOf(i));
                }
            }
            // Pieces are keyed by their sn value, and LinkedHashMap keeps their arrival order for
            // the join; a repeated key keeps its first position but takes the new text.
            segments.put(resultJson.optString("sn"), resultBuffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder joined = new StringBuilder();
        for (String segment : segments.values()) {
            joined.append(segment);
        }
        return joined.toString();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // resultCallback.onDismiss runs on every dismissal, whether or not text was delivered.
        if (resultCallback != null) {
            resultCallback.onDismiss();
        }
        super.onDismiss(dialog);
    }

    /**
     * onRecognized receives only non-empty text, from onResult or stopVoice(true), and onDismiss
     * follows every dismissal.
     */
    public interface VoiceResultCallback {
        void onDismiss();

        void onRecognized(String text);
    }
}
