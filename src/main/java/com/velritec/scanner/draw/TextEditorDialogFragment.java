/*
 * Shows a dialog where the user types a text and picks its colour from a row of swatches, and on
 * done passes both to a listener. The static show methods put the starting text and colour into
 * the fragment's arguments before showing it, and onViewCreated reads them back from there, so the
 * values survive the fragment being recreated. Each swatch click copies the swatch's background
 * colour into mColorCode and into the text colour.
 */
package com.velritec.scanner.draw;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.velritec.wrongbooker.R;

/**
 * Dialog that asks for a text and its colour; done hands both to the listener and closes it.
 */
public class TextEditorDialogFragment extends DialogFragment {
    private static final String TAG = "TextEditorDialogFragment";
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_COLOR_CODE = "extra_color_code";

    /**
     * A plain field, not part of the arguments, so a recreated fragment has no listener until one
     * is set again.
     */
    private OnTextEditorListener mTextEditorListener;
    private int mColorCode;

    public interface OnTextEditorListener {
        void onDone(String text, int colorCode);
    }

    /**
     * 新增文字
     */
    public static TextEditorDialogFragment show(@NonNull AppCompatActivity activity) {
        return show(activity, "", Color.BLACK);
    }

    /**
     * 编辑已有文字
     */
    public static TextEditorDialogFragment show(@NonNull AppCompatActivity activity, String text, int colorCode) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, text);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    public void setOnTextEditorListener(OnTextEditorListener listener) {
        mTextEditorListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_editor_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText editText = view.findViewById(R.id.add_text_edit_text);
        mColorCode = requireArguments().getInt(EXTRA_COLOR_CODE);
        editText.setText(requireArguments().getString(EXTRA_INPUT_TEXT));
        editText.setTextColor(mColorCode);

        ViewGroup colors = view.findViewById(R.id.add_text_colors);
        for (int i = 0; i < colors.getChildCount(); i++) {
            colors.getChildAt(i).setOnClickListener(swatch -> {
                // Each child of the colour row must have a plain ColorDrawable background, or this
                // cast throws ClassCastException on click.
                mColorCode = ((ColorDrawable) swatch.getBackground()).getColor();
                editText.setTextColor(mColorCode);
            });
        }

        view.findViewById(R.id.add_text_done).setOnClickListener(done -> {
            // Done always dismisses; an empty text, or no listener set, closes the dialog without
            // calling onDone.
            dismiss();
            String text = editText.getText().toString();
            if (mTextEditorListener != null && !text.isEmpty()) {
                mTextEditorListener.onDone(text, mColorCode);
            }
        });
    }
}
