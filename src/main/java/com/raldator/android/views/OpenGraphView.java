/*
 * Compound view that shows a link preview with a title, a description, an optional image and an
 * editable link. Each constructor runs init, which inflates open_graph_view into this layout,
 * binds the child views, registers this object as click and key listener, and applies the current
 * mode; every setter depends on those bound views. Mode switches between showing the description
 * and showing the link field with a delete button. User actions are forwarded to three optional
 * listeners.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldator.android.R;

public class OpenGraphView extends LinearLayout implements View.OnClickListener, View.OnKeyListener {

    public enum Mode {
        EDIT, READONLY
    }

    public enum State {
        NORMAL, LOADING
    }

    public interface LinkClickListener {
        void onClick();
    }

    public interface DeleteListener {
        void onDelete();
    }

    public interface LinkChangeListener {
        void onChanged(@NonNull String newUrl);
    }

    private View root;
    private LinearLayout baseView;
    private TextView titleView;
    private TextView descriptionView;
    private EditText linkField;
    private ImageView imageView;
    private ImageButton deleteButton;

    /**
     * Starts as READONLY, so a new view shows the description and hides link editing until
     * setMode(EDIT) is called.
     */
    private Mode mode = Mode.READONLY;
    private State state = State.NORMAL;

    private LinkClickListener linkClickListener;
    private DeleteListener deleteListener;
    private LinkChangeListener linkChangeListener;

    public OpenGraphView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public OpenGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public OpenGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setMode(@NonNull Mode mode) {
        this.mode = mode;
        applyMode();
    }

    /**
     * Switching to NORMAL clears the title, so set the title after leaving LOADING, not before.
     */
    public void setState(@NonNull State state) {
        this.state = state;
        switch (state) {
            case NORMAL:
                titleView.setTextColor(getResources().getColor(R.color.ogv_text_title));
                titleView.setText("");
                break;
            case LOADING:
                titleView.setTextColor(getResources().getColor(R.color.ogv_text_title_on_loading));
                titleView.setText(R.string.progress_loading_webpage);
                break;
        }
    }

    public void setOnLinkClickedListener(LinkClickListener listener) {
        this.linkClickListener = listener;
    }

    public void setOnLinkChangeListener(LinkChangeListener listener) {
        this.linkChangeListener = listener;
    }

    public void setOnDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setTitle(@NonNull String title) {
        titleView.setText(title);
    }

    public void setDescription(@NonNull String description) {
        descriptionView.setText(description);
    }

    /**
     * Moves the cursor to the end of the new text so typing continues after the link.
     */
    public void setLink(@NonNull String link) {
        linkField.setText(link);
        linkField.setSelection(linkField.getText().length());
    }

    /**
     * A null image hides the image view completely, leaving no empty space in the layout.
     */
    public void setImage(@Nullable Bitmap image) {
        if (image == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(image);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The link field is cleared only when a delete listener is set; without one, the delete
        // button does nothing.
        if (id == R.id.ogv_delete_button) {
            if (deleteListener != null) {
                linkField.setText("");
                deleteListener.onDelete();
            }
        }
        if (id == R.id.ogv_base_view) {
            if (linkClickListener != null) {
                linkClickListener.onClick();
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter in the link field reports the typed link
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            int id = v.getId();
            if (id == R.id.ogv_link) {
                String url = linkField.getText().toString();
                if (linkChangeListener != null) {
                    linkChangeListener.onChanged(url);
                }
                // The Enter key-down is consumed even when no listener is set, so the field's own
                // handling does not see it; key-up and other keys return false and follow normal
                // handling.
                return true;
            }
        }
        return false;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        root = inflate(context, R.layout.open_graph_view, this);
        baseView = (LinearLayout) root.findViewById(R.id.ogv_base_view);
        titleView = (TextView) root.findViewById(R.id.ogv_title);
        descriptionView = (TextView) root.findViewById(R.id.ogv_description);
        linkField = (EditText) root.findViewById(R.id.ogv_link);
        imageView = (ImageView) root.findViewById(R.id.ogv_image);
        deleteButton = (ImageButton) root.findViewById(R.id.ogv_delete_button);

        // Clicks on the whole preview and on the delete button share onClick, which tells them
        // apart by view id.
        baseView.setOnClickListener(this);
        linkField.setOnKeyListener(this);
        deleteButton.setOnClickListener(this);

        // Applied here so the inflated layout reflects the default READONLY mode before any setter
        // runs.
        applyMode();
    }

    /**
     * Mode changes only visibility: the description shows in READONLY, the link field and delete
     * button in EDIT, and the title in both.
     */
    private void applyMode() {
        switch (mode) {
            case READONLY:
                descriptionView.setVisibility(VISIBLE);
                linkField.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                break;
            case EDIT:
                descriptionView.setVisibility(GONE);
                linkField.setVisibility(VISIBLE);
                deleteButton.setVisibility(VISIBLE);
                break;
        }
    }

}
