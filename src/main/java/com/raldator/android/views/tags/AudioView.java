/*
 * Compound control that inflates the audio layout into itself. It shows a main button, time text,
 * a waveform progress bar, a delete button and a loading spinner, chosen by an edit-or-readonly
 * mode and a recording/playback state. Callers drive it through setMode and setState, each of
 * which reapplies updateViews, and through setWave and setProgress, which pass straight to the
 * waveform view. Taps on the main and delete buttons reach this object as click listener and go to
 * whichever callback is registered. It records and plays nothing itself; the caller sets the next
 * state after each callback.
 */
package com.raldator.android.views.tags;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldator.android.R;

public class AudioView extends LinearLayout implements View.OnClickListener {
    /**
     * inflate is given this as root and returns that root, so this is the control itself; hiding
     * it hides the whole control.
     */
    private View rootView;
    private ImageView mainButton;
    private TextView timeText;
    private AudioProgressView waveView;
    private ImageView deleteButton;
    private ProgressBar loadingBar;

    /**
     * The defaults are readonly with no recording. That pair falls into the readonly default
     * branch, so apart from the hidden delete button the children keep their layout-file
     * visibility until another state is set.
     */
    private Mode mode = Mode.READONLY;
    private State state = State.NO_RECORD;
    private AudioView.OnMainButtonClickListener mainButtonListener;
    private AudioView.OnAudioDeleteListener deleteListener;

    public AudioView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setMode(@NonNull Mode mode) {
        this.mode = mode;
        updateViews();
    }

    public void setState(@NonNull State state) {
        this.state = state;
        updateViews();
    }

    /**
     * The text is visible only in EDIT with RECORDING and in READONLY with HAS_RECORD or PLAYING.
     * Text set in other states stays hidden until one of those states applies.
     */
    public void setTimeText(String str) {
        timeText.setText(str);
    }

    public void setOnMainButtonClickListener(AudioView.OnMainButtonClickListener listener) {
        mainButtonListener = listener;
    }

    public void setOnAudioDeleteListener(OnAudioDeleteListener listener) {
        deleteListener = listener;
    }


    /**
     * Both callbacks are optional; a tap with no listener registered does nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.audio_button_main) {
            if (mainButtonListener != null) {
                mainButtonListener.onMainButtonClick();
            }
        }
        if (id == R.id.audio_button_delete) {
            if (deleteListener != null) {
                deleteListener.onDeleteClick();
            }
        }
    }

    /**
     * The waveform view rebuilds its bar heights on its next draw.
     */
    public void setWave(int[] amplitudes) {
        waveView.setWave(amplitudes);
    }

    /**
     * The waveform view clamps to 0..100 and ignores lower values unless it already stands at 100.
     */
    public void setProgress(int progress) {
        waveView.setProgress(progress);
    }


    enum State {
        NO_RECORD, RECORDING, HAS_RECORD, PLAYING, LOADING, ERROR
    }

    enum Mode {
        EDIT, READONLY
    }

    /**
     * The view lookups must come before updateViews, which dereferences every child.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        rootView = inflate(context, R.layout.audio_view, this);

        mainButton = (ImageView) rootView.findViewById(R.id.audio_button_main);
        timeText = (TextView) rootView.findViewById(R.id.audio_text_time);
        waveView = (AudioProgressView) rootView.findViewById(R.id.audio_area_wave);
        deleteButton = (ImageView) rootView.findViewById(R.id.audio_button_delete);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.audio_progress_bar);


        // Both buttons share this object as listener; onClick tells them apart by view id.
        mainButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        updateViews();
    }

    private void updateViews() {
        // Shows the control again on every update, undoing an earlier ERROR before the branches
        // below may hide it.
        rootView.setVisibility(VISIBLE);
        switch (mode) {
            case EDIT:
                switch (state) {
                    case HAS_RECORD:
                        mainButton.setImageResource(R.drawable.ic_audio_play);
                        mainButton.setVisibility(View.VISIBLE);
                        waveView.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        break;
                    // The main button's image is left unchanged because the button is hidden.
                    case LOADING:
                        mainButton.setVisibility(View.GONE);
                        waveView.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);
                        break;
                    case PLAYING:
                        mainButton.setImageResource(R.drawable.ic_audio_pause);
                        mainButton.setVisibility(View.VISIBLE);
                        waveView.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        break;
                    case RECORDING:
                        mainButton.setImageResource(R.drawable.ic_audio_recording);
                        mainButton.setVisibility(View.VISIBLE);
                        waveView.setVisibility(View.GONE);
                        timeText.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        break;
                    case NO_RECORD:
                        mainButton.setImageResource(R.drawable.ic_audio_record);
                        mainButton.setVisibility(View.VISIBLE);
                        waveView.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        break;
                    // Only the whole control is hidden. The children keep whatever visibility the
                    // previous state gave them, and that shows once a later update makes the root
                    // visible again.
                    case ERROR:
                        rootView.setVisibility(View.GONE);
                        break;

                }
                break;
            case READONLY:
                switch (state) {
                    case HAS_RECORD:
                        mainButton.setImageResource(R.drawable.ic_audio_play);
                        mainButton.setVisibility(View.VISIBLE);
                        waveView.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        break;
                    case PLAYING:
                        mainButton.setImageResource(R.drawable.ic_audio_pause);
                        mainButton.setVisibility(View.VISIBLE);
                        waveView.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        break;
                    case LOADING:
                        mainButton.setVisibility(View.GONE);
                        waveView.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.VISIBLE);
                        break;
                    case ERROR:
                        rootView.setVisibility(View.GONE);
                        break;
                    // NO_RECORD and RECORDING land here and change no child, so whatever the
                    // previous state showed stays as it was, apart from the delete button hidden
                    // below.
                    default:
                        break;

                }
                // Readonly mode never offers deletion, in any state.
                deleteButton.setVisibility(View.GONE);
                break;
        }
    }


    public interface OnMainButtonClickListener {
        void onMainButtonClick();
    }

    public interface OnAudioDeleteListener {
        void onDeleteClick();
    }
}
