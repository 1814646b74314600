/*
 * Voice input dialog that binds its views, creates a speech recognizer, shows random tips and
 * starts recognition as soon as its view exists. onCreate makes this fragment's notifier current
 * and registers it, onCreateView inflates the voice layout into rootView, and onViewCreated
 * triggers onViewChanged through the notifier. The settings button opens a preferences screen and
 * stops listening; the close button calls stopVoice(false). onDestroyView drops every view
 * reference.
 */
package app.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.PreferencesActivity;
import com.ixrilor.fenxiao.view.voice.line.VoiceLineView;

import java.util.HashMap;
import java.util.Random;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds its views through the callback a(a), which runs from onViewCreated once rootView is set;
 * internalFindViewById(int) resolves ids against rootView and returns null after onDestroyView.
 */
public final class VoiceRecognitionFragment extends VoiceInputDialog
    implements HasViews, OnViewChangedListener {
  public View rootView;
  public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews views) {
    volumeView = (VoiceLineView) views.internalFindViewById(R.id.voiceLineView);
    promptView = (TextView) views.internalFindViewById(R.id.tv_voice_tips_for_top);
    hintView = (TextView) views.internalFindViewById(R.id.tv_voice_tips_for_center_content);
    placeholderView = (TextView) views.internalFindViewById(R.id.tv_voice_tips_for_center_label);
    resultView = (TextView) views.internalFindViewById(R.id.recognized_voice_txt);
    View voiceSetButton = views.internalFindViewById(R.id.voice_set_btn);
    View voiceCloseButton = views.internalFindViewById(R.id.voice_close_btn);
    // Each button is optional in the layout; a missing one is simply left unwired.
    if (voiceSetButton != null) {
      voiceSetButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          {
            VoiceRecognitionFragment fragment = VoiceRecognitionFragment.this;
            Intent intent = new Intent();
            intent.setPackage(fragment.getContext().getPackageName());
            intent.setClass(fragment.getContext(), PreferencesActivity.class);
            intent.putExtra("lk_perferences_xml_id", R.xml.voicepreferences);
            fragment.startActivity(intent);
            SpeechRecognizer recognizer = fragment.recognizer;
            // Listening is stopped after the settings screen is started, when a recognizer exists.
            if (recognizer != null) recognizer.stopListening();
          }
        }
      });
    }
    if (voiceCloseButton != null) {
      voiceCloseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          stopVoice(false);
        }
      });
    }
    // A new recognizer is created each time the view is bound, using initListener from the base
    // class.
    recognizer = SpeechRecognizer.createRecognizer(getContext(), initListener);
    // The three tip arrays are loaded from resources once and kept across later view bindings.
    if (items == null) {
      items = getResources().getStringArray(R.array.voice_tips_for_center_label);
    }

    if (values == null) {
      values = getResources().getStringArray(R.array.voice_tips_for_center_content);
    }

    if (labels == null) {
      labels = getResources().getStringArray(R.array.voice_tips_for_top);
    }

    // One index picks the top prompt; a second is shared by items and values, so with five labels
    // index 3 shows items[3] beside values[3]; the arrays must be parallel and non-empty, since
    // nextInt rejects 0.
    Random random = new Random();
    int topIndex = random.nextInt(labels.length);
    promptView.setText(labels[topIndex]);
    int centerIndex = random.nextInt(items.length);
    placeholderView.setText(items[centerIndex]);
    hintView.setText(values[centerIndex]);

    // Recognition starts only after every view above has been set.
    startRecognition();
  }

  @Override
  public void onCreate(Bundle savedState) {
    {
      // make this fragment's notifier current while the base class is created, then restore the previous one
      OnViewChangedNotifier bus = bindingHelper, previous = OnViewChangedNotifier.replaceNotifier(bus);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      super.onCreate(savedState);
      OnViewChangedNotifier.replaceNotifier(previous);
    }
  }

  public VoiceRecognitionFragment() {
    new HashMap<>();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    {
      View view;
      return (view = rootView) == null ? null : (T) view.findViewById(id);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    {
      // The base class's view is used when it provides one; otherwise fragment_voice is inflated.
      if ((rootView = super.onCreateView(inflater, container, savedState)) == null)
             {rootView = inflater.inflate(R.layout.fragment_voice, container, false);}
      return rootView;
    }
  }

  @Override
  public void onDestroyView() {
    {
      super.onDestroyView();

      rootView = null; volumeView = null; promptView = null; hintView = null; placeholderView = null; resultView = null;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    {
      super.onViewCreated(view, savedState);
      // Fires onViewChanged now that rootView is set, which also starts recognition.
      bindingHelper.notifyViewChanged(this);
    }
  }
}
