package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.EditText;

import com.g.a.b.h;
import com.g.a.b.m;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.util.Settings;

/**
 * The code editor view: shows and edits a document (h), colours it with a lexer (m), keeps an
 * undo/redo history and tells a listener when the text was edited.
 */
public class Editor extends EditText {

    public interface OnEditStateChangedListener {
        void onEditStateChanged();
    }

    /** The colour of each token kind of m, on the light and on the dark theme. */
    private static final int[] COLORS = {0, 0xFF0033B3, 0xFF871094, 0xFF067D17, 0xFF8C8C8C, 0xFF1750EB, 0xFF008080},
            DARK_COLORS = {0, 0xFFCC7832, 0xFFB589D6, 0xFF6A8759, 0xFF909090, 0xFF6897BB, 0xFF4EC9B0};

    private final KeyListener keyListener;
    private final List<Edit> undoList = new ArrayList<Edit>(), redoList = new ArrayList<Edit>();
    private OnEditStateChangedListener listener;
    private m lexTask;
    private String charset = "UTF-8";
    private boolean edited, modified, recording = true, swapping;
    private String removed;
    private final Runnable relexTask = new Runnable() {
        public void run() {
            rehighlight();
        }
    };

    public Editor(Context context) {
        super(context);
        setEditableFactory(new DocumentFactory());
        setGravity(Gravity.TOP | Gravity.START);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setHorizontallyScrolling(true);
        setTypeface(Typeface.MONOSPACE);
        keyListener = getKeyListener();
        addTextChangedListener(new EditWatcher());
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
        this.listener = listener;
    }

    public void setLexTask(m lexTask) {
        this.lexTask = lexTask;
        rehighlight();
    }

    /** Shows the document; the document shown before keeps its text, and showing it is no edit. */
    public void setDocumentProvider(h document) {
        Editable old = getText();
        if (old != document && old != null) {
            for (Object span : old.getSpans(0, old.length(), TextWatcher.class)) old.removeSpan(span);
            for (Object span : old.getSpans(0, old.length(), SpanWatcher.class)) old.removeSpan(span);
        }
        swapping = true;
        setText(document, BufferType.EDITABLE);
        swapping = false;
        rehighlight();
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        boolean changed = this.edited != edited;
        this.edited = edited;
        if (changed && listener != null) listener.onEditStateChanged();
    }

    public void setEditable(boolean editable) {
        setKeyListener(editable ? keyListener : null);
    }

    /** 0: editing, with the keyboard and a caret; 1: read-only viewing. */
    public void setInputMode(int mode) {
        setShowSoftInputOnFocus(mode == 0);
        setCursorVisible(mode == 0);
    }

    public int getCaretPosition() {
        return Math.max(0, getSelectionEnd());
    }

    public void moveCaret(int position) {
        setSelection(Math.max(0, Math.min(position, getText().length())));
    }

    /** The caret's line, 0-based. */
    public int getLineNumber() {
        CharSequence text = getText();
        int line = 0;
        for (int i = getCaretPosition() - 1; i >= 0; i--) if (text.charAt(i) == '\n') line++;
        return line;
    }

    /** Without selection mode the selection shrinks to the caret. */
    public void setSelectionMode(boolean on) {
        if (!on) moveCaret(getCaretPosition());
    }

    /** Selects count lines from line start (1-based) and scrolls to them. */
    public void selectLines(int start, int count) {
        int from = lineOffset(start - 1), to = lineOffset(start - 1 + count);
        if (to > from && getText().charAt(to - 1) == '\n') to--;
        setSelection(from, to);
        bringPointIntoView(from);
    }

    private int lineOffset(int line) {
        CharSequence text = getText();
        int offset = 0;
        for (int i = 0; i < line; i++) {
            int next = TextUtils.indexOf(text, '\n', offset);
            if (next < 0) return text.length();
            offset = next + 1;
        }
        return offset;
    }

    /** Puts text in place of the selection. */
    public void insert(String text) {
        int a = getSelectionStart(), b = getSelectionEnd();
        getText().replace(Math.max(0, Math.min(a, b)), Math.max(0, Math.max(a, b)), text);
    }

    public boolean canUndo() {
        return !undoList.isEmpty();
    }

    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    public void undo() {
        if (canUndo()) {
            Edit edit = undoList.remove(undoList.size() - 1);
            apply(edit.start, edit.added, edit.removed);
            redoList.add(edit);
        }
    }

    public void redo() {
        if (canRedo()) {
            Edit edit = redoList.remove(redoList.size() - 1);
            apply(edit.start, edit.removed, edit.added);
            undoList.add(edit);
        }
    }

    /** Puts text in place of current at start. */
    private void apply(int start, String current, String text) {
        recording = false;
        getText().replace(start, start + current.length(), text);
        recording = true;
        moveCaret(start + text.length());
    }

    public void clearUndoHistory() {
        undoList.clear();
        redoList.clear();
    }

    /** Lays the text out anew from its top. */
    public void refreshLayout() {
        scrollTo(0, 0);
        requestLayout();
    }

    /** Colours the text's tokens again. */
    public void rehighlight() {
        removeCallbacks(relexTask);
        Editable text = getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) text.removeSpan(span);
        if (lexTask == null) return;
        for (int[] token : lexTask.tokenize(text)) {
            if (token[2] != m.NORMAL && token[1] > token[0])
                text.setSpan(new ForegroundColorSpan((Settings.darkTheme ? DARK_COLORS : COLORS)[token[2]]), token[0], token[1],
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** One change of the text: at start, removed was replaced by added. */
    static class Edit {
        final int start;
        final String removed, added;

        Edit(int start, String removed, String added) {
            this.start = start;
            this.removed = removed;
            this.added = added;
        }
    }

    /** Keeps a document as the editor's own text instead of a copy of it. */
    static class DocumentFactory extends Editable.Factory {
        @Override
        public Editable newEditable(CharSequence source) {
            return source instanceof h ? (h) source : super.newEditable(source);
        }
    }

    /** Records each change for undo, marks the text edited and colours it again shortly after. */
    class EditWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!swapping) removed = s.subSequence(start, start + count).toString();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (swapping || !recording) return;
            undoList.add(new Edit(start, removed, s.subSequence(start, start + count).toString()));
            redoList.clear();
        }

        public void afterTextChanged(Editable s) {
            if (swapping) return;
            edited = true;
            modified = true;
            removeCallbacks(relexTask);
            postDelayed(relexTask, 300);
            if (listener != null) listener.onEditStateChanged();
        }
    }
}
