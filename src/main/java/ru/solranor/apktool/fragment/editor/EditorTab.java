/*
 * Wraps one open document in an editor tab. The constructor builds an Editor view and starts a
 * background thread; run reads the URI's content and posts it to the UI thread, where
 * ContentLoadedTask installs it, clears undo history and records a SHA-1 hash. Later reloads run
 * the same thread and compare that hash to detect outside changes, prompting through ReloadPrompt.
 * For smali files the tab can swap in a read-only Java translation built on another thread and
 * delivered through TranslateHandler. While translated or opened read-only, save, undo, redo,
 * copy, select-all and insert are refused, and edits schedule a delayed auto-save.
 */
package ru.solranor.apktool.fragment.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.g.a.b.h;
import com.g.a.b.m;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import japa.parser.JavaParser;
import japa.parser.ParseException;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.body.VariableDeclarator;
import japa.parser.ast.visitor.VoidVisitorAdapter;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.lexer.JavaLexTask;
import ru.solranor.apktool.lexer.LexTaskFactory;
import ru.solranor.apktool.lexer.SmaliLexTask;
import ru.solranor.apktool.service.ProjectInfo;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.JavaTranslator;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SmaliEntry;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.xml.ResXmlUtil;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktool.view.Editor.OnEditStateChangedListener;
import ru.solranor.apktool.view.SmaliHelpAdapter;

/**
 * Serves as the Editor's own edit-state listener so it can forward changes and schedule auto-save;
 * as a Runnable the same instance is the body of every load and reload thread.
 */
public class EditorTab implements Runnable, OnEditStateChangedListener {
	
	/**
	 * Outer listener that receives every forwarded edit-state change; replaced each time
	 * createEditor runs.
	 */
	private OnEditStateChangedListener listener;
	
	private ContentResolver resolver;
	
	private Context context;
	
	private Editor editor;
	
	/**
	 * Used for both reading and writing, defaults to UTF-8, and is mirrored into the Editor.
	 */
	private String charset;
	
	private Uri uri;
	
	/**
	 * readOnly makes isTranslated true for the tab's whole life, forceReload lets the next run
	 * replace content despite unsaved edits, and isSmali is fixed at construction from the lex
	 * task type.
	 */
	private boolean 
		editable, readOnly,
		forceReload, isSmali,
		translated = false,
		contentLoaded = false;
	
	/**
	 * Instance handed to the editor for the tab's own content; it is kept while the translated
	 * view uses a separate instance, so toggleTranslate and TranslateHandler can put it back.
	 */
	private h documentProvider;
	
	/**
	 * Chosen once from the display name and project; a SmaliLexTask enables translation and also
	 * supplies the translator's input and extras.
	 */
	private m lexTask;
	
	/**
	 * Caret offset restored after a load and after leaving the translated view; captured before
	 * translating and before reloading.
	 */
	private int caretPosition = 0;
	
	/**
	 * SHA-1 of the content last loaded or saved. Null until the first load, so the first run never
	 * prompts; reload(true) clears it to skip the comparison.
	 */
	private String savedHash;
	
	/**
	 * Static, so every tab highlights its translated Java with the same instance.
	 */
	private static final JavaLexTask javaLexTask = 
		new JavaLexTask();
	
	/**
	 * Line selection requested before content arrived; a nonzero count makes refreshContent
	 * schedule ScrollToSearchTask, which applies it and resets both to zero.
	 */
	private int pendingStartLine = 0;
	
	private int pendingLineCount = 0;
	
	private long lastEditTime = 0;
	
	private Runnable autoSaveTask = new AutoSaveTask();
	
	/**
	 * The lex task and isSmali must be set before createEditor hands the lex task to the Editor,
	 * and the load thread starts last so editor exists when run posts to it.
	 */
	public EditorTab(ContentResolver resolver, Uri uri, Context context, boolean editable, boolean readOnly, int caretPosition, OnEditStateChangedListener listener) {
		this.resolver = resolver;
		this.uri = uri;
		this.editable = editable;
		forceReload = false;
		this.readOnly = readOnly;
		this.context = context;
		this.caretPosition = caretPosition;
		charset = "UTF-8";
		documentProvider = new h();
		lexTask = LexTaskFactory.create(getDisplayName(uri), findProject(uri));
		isSmali = lexTask instanceof SmaliLexTask;
		createEditor(context, listener);
		new Thread(this).start();
		
	}
	
	/**
	 * Moving lastEditTime forward makes any pending AutoSaveTask skip, since it measures elapsed
	 * time from this value.
	 */
	public void updateEditTime() {
		lastEditTime = System.currentTimeMillis();
	}
	
	/**
	 * A non-file URI gives a null File and is reported as existing.
	 */
	public boolean fileExists() {
		File file = toFile(uri);
		return file == null || file.exists();
	}
	
	@Override
	public void onEditStateChanged() {
		listener.onEditStateChanged();
		// schedule an auto-save after the configured delay in seconds
		if (canSave() && Settings.autoSaveDelay > 0) {
			// Each qualifying edit posts another AutoSaveTask; with a 5 s delay and edits at t=0
			// and t=3, the task at t=5 sees 2 s elapsed and skips, while the task at t=8 sees 5 s
			// and saves.
			lastEditTime = System.currentTimeMillis();
			editor.postDelayed(autoSaveTask, Settings.autoSaveDelay * 1000);
		}
	}
	
	/**
	 * Only file URIs get a project; an XML file outside every known project gets a new ProjectInfo
	 * for its own path, anything else yields null.
	 */
	private ProjectInfo findProject(Uri uri) {
		ProjectInfo project = null;
		if (uri.getScheme().equals("file")) {
			File file = new File(uri.getPath());
			project = Settings.projects.find(file);
			if (project == null && uri.getPath().endsWith(".xml"))
				project = new ProjectInfo(file);
		}
		return project;
	}
	
	private String getDisplayName(Uri uri) {
		return FileUtils.getDisplayName(context, uri);
	}
	
	/**
	 * Because isTranslated includes readOnly, a read-only smali tab always shows the
	 * return-to-smali title.
	 */
	public void updateTranslateItem(MenuItem item) {
		if (! isSmali)
			item.setVisible(false);
		else {
			item.setVisible(true);
			if (item.getItemId() == R.id.translate) {
				if (isTranslated()) {
					item.setTitle(R.string.return_smali);
				} else {
					item.setTitle(R.string.translate_java);
				}
			}
		}
	}
	
	public void showSmaliHelp(MenuItem item) {
		List<SmaliEntry> list;
		// The Java view is listed by parsing the text. Both Exceptions and Errors from the parser
		// are caught, and the Error's text is shown.
		if (translated) {
			try {
				list = listJavaMembers();
			} catch (Exception e) {
				Toaster.showToast(context, R.string.error);
				return;
			} catch (Error e) {
				Toaster.toastFormatted(context, R.string.errorf, new Object[]{e.toString()});
				return;
			}
		} else
			list = listSmaliMethods();
		// An empty list only shows a toast; otherwise the adapter receives the editor's line
		// number plus one as its current line.
		if (list.isEmpty()) {
			Toaster.showToast(context, R.string.not_found);
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.smali_help, null);
			final SmaliHelpAdapter adapter = new SmaliHelpAdapter(context, editor, list);
			adapter.setCurrentLine(editor.getLineNumber() + 1);
			final ru.solranor.apktool.view.CustomListView listView = (ru.solranor.apktool.view.CustomListView) view.findViewById(R.id.smalihelpListView1);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setFastScrollEnabled(true);
			listView.setAdapter(adapter);
			ImageView clearButton = (ImageView) view.findViewById(R.id.clearText1);
			final EditText searchText = (EditText) view.findViewById(R.id.smalihelpEditText1);
			if (Settings.darkTheme)
				clearButton.setImageResource(R.drawable.ic_close);
			else
				clearButton.setImageResource(R.drawable.ic_close_dark);
			clearButton.setOnClickListener(new ClearTextListener(searchText));
			// The clear button starts hidden for empty search text; SearchTextWatcher keeps it in
			// step afterwards.
			if (searchText.getText().length() == 0)
				clearButton.setVisibility(View.GONE);
			searchText.addTextChangedListener(new SearchTextWatcher(clearButton, adapter));
			// The neutral button gets a null listener here; SearchDialogListener installs the real
			// one after show, when getButton returns it, so toggling does not dismiss the dialog.
			final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.list_methods)
				.setView(view)
				.setPositiveButton(R.string.close_cur, null)
				.setNeutralButton(R.string.list_strings, null)
				.create();
			dialog.setOnShowListener(new SearchDialogListener(dialog, adapter, searchText, listView));
			dialog.show();
			adapter.setDialog(dialog);
		}
	}
	
	/**
	 * Scans each line with four patterns. The first .class line becomes kind 0 and sets the owner
	 * prefix; after that a line is tried as method (kind 2), field (kind 1), then const-string
	 * (kind 3), first match winning. Members before the class line get a null owner. Lines are
	 * numbered i + 1.
	 */
	private List<SmaliEntry> listSmaliMethods() {
		List<SmaliEntry> list = new ArrayList<SmaliEntry>();
		String[] lines = editor.getText().toString().split("\\r?\\n");
		Matcher matcher;
		String clazz = null;
		Pattern 
			pclazz = Pattern.compile("^\\.class.+?([^\\s#]+);.*$"),
			pmethod = Pattern.compile("^\\.method.+?([^\\s]+)\\(([^\\s#]+).*$"),
			pfield = Pattern.compile("^\\.field.+?([^\\s]+)\\:([^#]+).*$"),
			pstring = Pattern.compile("^\\s+?const-string(?:\\/jumbo)? [pv]{1}\\d+, \"(.+?)\".*$");
		for (int i = 0; i < lines.length; i ++) {
			if (clazz == null) {
				matcher = pclazz.matcher(lines[i]);
				if (matcher.find()) {
					// For ".class public Lcom/example/Foo;" the entry name is "Lcom/example/Foo;"
					// and later owners are "Lcom/example/Foo;->".
					list.add(new SmaliEntry(0, i + 1, matcher.group(1) + ";", null, null));
					clazz = matcher.group(1) + ";->";
					continue;
				}
			}
			matcher = pmethod.matcher(lines[i]);
			if (matcher.find()) {
				// For ".method public static foo(ILjava/lang/String;)V" the name is "foo" and the
				// signature "(ILjava/lang/String;)V".
				list.add(new SmaliEntry(2, i + 1, matcher.group(1), "(" + matcher.group(2), clazz));
			} else {
				matcher = pfield.matcher(lines[i]);
				if (matcher.find()) {
					// For ".field private count:I" the name is "count" and the type "I".
					list.add(new SmaliEntry(1, i + 1, matcher.group(1), matcher.group(2), clazz));
				} else {
					matcher = pstring.matcher(lines[i]);
					if (matcher.find()) {
						// Only indented const-string lines match; the trimmed whole line is passed
						// as the last argument.
						list.add(new SmaliEntry(3, i + 1, "\"" + matcher.group(1) + "\"", null, matcher.group(0).trim()));
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Collects Java fields as kind 1 and methods as kind 2, flagged as Java and numbered by the
	 * parser's begin line.
	 */
	class ListingVisitor extends VoidVisitorAdapter<Void> {
		
		private List list;
		
		ListingVisitor(List list) {
			this.list = list;
		}
		
		@Override
		public void visit(FieldDeclaration declaration, Void arg) {
			StringBuilder sb = new StringBuilder();
			// One declaration becomes one entry, e.g. "int a = 1, b" for a field declaration of a
			// and b.
			sb.append(declaration.getType().toString()).append(" ");
			Iterator<VariableDeclarator> fields = declaration.getVariables().iterator();
			while (fields.hasNext()) {
				VariableDeclarator field = fields.next();
				sb.append(field.getId().getName());
				if (field.getInit() != null)
					sb.append(" = ").append(field.getInit().toString());
				if (fields.hasNext())
					sb.append(", ");
			}
			SmaliEntry env = new SmaliEntry(1, declaration.getBeginLine(), sb.toString(), null, null);
			env.setJava(true);
			list.add(env);
		}
		
		@Override
		public void visit(MethodDeclaration method, Void arg) {
			StringBuilder sb = new StringBuilder();
			sb.append(method.getType().toString()).append(" ");
			sb.append(method.getName()).append("(");
			// A null parameter list is treated as empty, giving for example "void run()".
			if (method.getParameters() != null) {
				Iterator<Parameter> params = method.getParameters().iterator();
				while (params.hasNext()) {
					Parameter param = params.next();
					sb.append(param.getType().toString()).append(" ").append(param.getId().getName());
					if (params.hasNext())
						sb.append(", ");
				}
			}
			sb.append(")");
			SmaliEntry env = new SmaliEntry(2, method.getBeginLine(), sb.toString(), null, null);
			env.setJava(true);
			list.add(env);
		}
	}
	
	/**
	 * Parses the whole editor text; ParseException and parser Errors propagate to showSmaliHelp.
	 */
	private List<SmaliEntry> listJavaMembers() throws ParseException {
		List<SmaliEntry> list = new ArrayList<SmaliEntry>();
		String java = editor.getText().toString();
		JavaParser.parse(new StringBufferInputStream(java)).accept(new ListingVisitor(list), null);
		return list;
	}
	
	/**
	 * Leaving translation restores document, lex task, editability and caret at once; entering it
	 * only starts translateAsync, and translated becomes true later in TranslateHandler. For a
	 * read-only tab isTranslated stays true, so this always takes the restore branch.
	 */
	public void toggleTranslate(MenuItem item) {
		if (! isSmali) {
			item.setVisible(false);
		} else {
			if (isTranslated()) {
				item.setTitle(R.string.translate_java);
				editor.setDocumentProvider(documentProvider);
				editor.setLexTask(lexTask);
				editor.setEditable(editable);
				editor.moveCaret(caretPosition);
				editor.setInputMode(0);
				translated = false;
			} else {
				try {
					item.setTitle(R.string.return_smali);
					caretPosition = editor.getCaretPosition();
					translateAsync(item);
				} catch (Exception e) {
					editor.setInputMode(0);
					caretPosition = 0;
					StringBuilder str = new StringBuilder(e.getMessage());
					for (StackTraceElement el : e.getStackTrace()) {
						str.append('\n').append(el);
					}
					new AlertDialog.Builder(editor.getContext())
						.setTitle(R.string.error)
						.setMessage(str)
						.show();
				}
			}
			// Posted so the view swap does not leave the editor marked modified.
			editor.post(new ClearModifiedTask());
		}
	}
	
	public boolean isTranslated() {
		return translated || isReadOnly();
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
		editor.setCharset(charset);
	}
	
	/**
	 * The non-cancelable progress dialog stays until TranslateHandler cancels it; the Handler is
	 * created on the calling thread, so its handleMessage runs there.
	 */
	private void translateAsync(MenuItem item) {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		AlertDialog dialog = 
			new AlertDialog.Builder(context)
				.setView(view)
				.setCancelable(false)
				.create();
		dialog.show();
		Handler handler = new TranslateHandler(dialog, item);
		new Thread(new TranslateTask(handler)).start();
	}
	
	public File getFile() {
		return uri.getScheme().equals("file") ? new File(uri.getPath()) : null;
	}
	
	private File toFile(Uri uri) {
		return uri.getScheme().equals("file") ? new File(uri.getPath()) : null;
	}
	
	/**
	 * Resets translated and forceReload and reattaches lex task, document and charset, so a new
	 * Editor shows the tab's current content.
	 */
	public Editor createEditor(Context context, OnEditStateChangedListener listener) {
		editor = new Editor(context);
		translated = false;
		forceReload = false;
		this.listener = listener;
		editor.setOnEditStateChangedListener(this);
		editor.setLexTask(lexTask);
		editor.setDocumentProvider(documentProvider);
		editor.setModified(false);
		editor.setCharset(charset);
		return editor;
	}
	
	public boolean canSave() {
		return !isTranslated() && editor.isEdited();
	}
	
	public boolean isEditable() {
		return !isTranslated() && editable;
	}
	
	public boolean canUndo() {
		return !isTranslated() && editor.canUndo();
	}
	
	public boolean canRedo() {
		return !isTranslated() && editor.canRedo();
	}
	
	public boolean canCopy() {
		return !isTranslated() && editor.hasSelection();
	}
	
	public void focusEditor() {
		editor.requestFocus();
	}
	
	/**
	 * The range is inclusive: from 10 to 12 selects 3 lines. While the document reports zero
	 * length, which includes an empty file, the request is stored instead.
	 */
	public void selectLines(int from, int to) {
		int lineCount = to - from + 1;
		if (documentProvider.length() > 0) {
			editor.setSelectionMode(true);
			editor.selectLines(from, lineCount);
		} else {
			// document not loaded yet: select once the content arrives
			pendingStartLine = from;
			pendingLineCount = lineCount;
		}
	}
	
	protected void refreshContent(CharSequence charSequence) {
		documentProvider.a(charSequence);
		editor.refreshLayout();
		editor.rehighlight();
		editor.invalidate();
		// A stored selection is applied 100 ms later, after the layout refresh above.
		if (pendingLineCount > 0)
			editor.postDelayed(new ScrollToSearchTask(), 100);
	}
	
	/**
	 * Input mode 0 is used for editing and 1 otherwise; while translated the flag is forced false,
	 * so returning from the translated view leaves the editor non-editable.
	 */
	public void setEditable(boolean editable) {
		if (! isTranslated()) {
			editor.setEditable(editable);
			if (editable)
				editor.setInputMode(0);
			else
				editor.setInputMode(1);
			this.editable = editable;
		} else {
			this.editable = false;
		}
	}
	
	public void undo() {
		if (! isTranslated()) {
			editor.undo();
		}
	}
	
	public void redo() {
		if (! isTranslated()) {
			editor.redo();
		}
	}
	
	public void selectAll() {
		if (! isTranslated()) {
			editor.selectAll();
		}
	}
	
	public Editor getEditor() {
		return editor;
	}
	
	public CharSequence getFileName() {
		return getDisplayName(uri);
	}

	public void setEdited(boolean value) {
		editor.setEdited(value);
	}
	
	/**
	 * Non-file URIs are written through a writable descriptor from the resolver, file URIs through
	 * ResXmlUtil. Any failure shows an error naming the file and leaves the edited flag set.
	 */
	public void saveFile() {
		if (canSave()) {
			try {
				String content = editor.getText().toString();
				File file = toFile(uri);
				if (file == null) {
					ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "w");
					try (BufferedOutputStream bos = new BufferedOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(fd))) {
						IOUtils.write(content, bos, charset);
					}
				} else {
					ResXmlUtil.writeFile(file, content, charset);
				}
				editor.setEdited(false);
				// Storing the new hash keeps the next load from treating this save as an outside
				// change.
				savedHash = Toaster.hash(content, "SHA-1");
				editor.post(new MainActivityRefresh());
			} catch (Exception e) {
				Toaster.showMessage(context, context.getString(R.string.err_save, getDisplayName(uri)));
			}
		}
	}

	public boolean isSameUri(Uri uri) {
		return this.uri.equals(uri);
	}
	
	/**
	 * Runs on a worker thread. A hash differing from savedHash prompts; otherwise content is
	 * installed only when forced or when the editor has no edits and no undo or redo history, so
	 * unsaved work is never overwritten silently.
	 */
	public void run() {
		try {
			String content;
			File file = toFile(uri);
			if (file == null) {
				ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
				try (BufferedInputStream istream = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(fd))) {
					content = IOUtils.toString(istream, charset);
				}
			} else {
				content = ResXmlUtil.readFile(file, charset);
			}
			String newHash = Toaster.hash(content, "SHA-1");
			// a differing hash means the file was changed outside the editor
			if (savedHash != null && ! savedHash.equalsIgnoreCase(newHash)) {
				editor.post(new ReloadPrompt());
			} else if (forceReload || (! editor.isEdited() && ! editor.canUndo() && ! editor.canRedo())) {
				editor.postDelayed(new ContentLoadedTask(content, newHash), 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The toast is posted because this runs off the UI thread.
			editor.post(() -> Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage())));
		}
	}
	
	/**
	 * Forcing clears savedHash so the comparison is skipped, and sets forceReload so unsaved edits
	 * are replaced.
	 */
	public void reload(boolean force) {
		if (force) {
			forceReload = true;
			savedHash = null;
		}
		contentLoaded = false;
		caretPosition = editor.getCaretPosition();
		new Thread(this).start();
	}
	
	public void insertText(String text) {
		if (! isTranslated()) {
			editor.insert(text);
		}
	}
	
	class ClearModifiedTask implements Runnable {
		public void run() {
			editor.setModified(false);
		}
	}
	
	/**
	 * Only messages with what == 1 are handled; a null payload restores the smali view and reports
	 * failure.
	 */
	class TranslateHandler extends Handler {
		
		private final AlertDialog dialog;
		
		private final MenuItem item;
		
		TranslateHandler(AlertDialog dialog, MenuItem item) {
			this.dialog = dialog;
			this.item = item;
		}
		
		public void handleMessage(Message message) {
			dialog.cancel();
			if (message.what == 1) {
				String java = message.getData().getString("javaCode");
				if (java != null) {
					// A new instance is built for the Java text, leaving documentProvider
					// untouched for later restoring.
					h document = new h();
					document.a(java);
					editor.setLexTask(javaLexTask);
					editor.setDocumentProvider(document);
					editor.setEditable(false);
					editor.moveCaret(0);
					editor.setInputMode(1);
					translated = true;
				} else {
					item.setTitle(R.string.translate_java);
					editor.setDocumentProvider(documentProvider);
					editor.setLexTask(lexTask);
					editor.setEditable(editable);
					editor.moveCaret(caretPosition);
					editor.setInputMode(0);
					translated = false;
					Toaster.showMessage(editor.getContext(), "Translate to java failed!");
				}
				editor.post(new TranslateRefresher());
			}
		}
		
		class TranslateRefresher implements Runnable {
			public void run() {
				editor.setModified(false);
			}
		}
		
	}
	
	/**
	 * On failure the exception text becomes a Java comment, each newline followed by "//": "E:
	 * x\ny" turns into "// Translate Error: E: x\n//y".
	 */
	class TranslateTask implements Runnable {
		
		private final Handler handler;
		
		TranslateTask(Handler handler) {
			this.handler = handler;
		}
		
		public void run() {
			SmaliLexTask smaliTask = (SmaliLexTask)lexTask;
			String java = "";
			try {
				java = JavaTranslator.translate(
					context, 
					smaliTask.getTranslationInput(),
					toFile(uri),
					smaliTask.getTranslationExtras()
				);
			} catch (Exception e) {
				java = "// Translate Error: " + e.toString().replaceAll("\n", "\n//");
			}
			Bundle b = new Bundle();
			b.putString("javaCode", java);
			Message message = Message.obtain();
			message.what = 1;
			message.setData(b);
			handler.sendMessage(message);
		}
	}
	
	class MainActivityRefresh implements Runnable {
		public void run() {
			MainActivity.getInstance().onFileSaved();
		}
	}
	
	/**
	 * Shows the prompt only while the activity exists and is neither finishing, destroyed nor
	 * paused; the tab's context is replaced by that activity.
	 */
	class ReloadPrompt implements Runnable {
		
		public void run() {
			MainActivity activity = MainActivity.getInstance();
			if (activity != null && ! activity.isFinishing() && ! activity.isDestroyed() && ! activity.isPaused()) {
				context = activity;
				new AlertDialog.Builder(context)
					.setTitle(getFileName())
					.setMessage(context.getString(R.string.file_is_changed, getFileName()))
					.setPositiveButton(R.string.ok, new ReloadConfirmListener())
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
			}
		}
		
		/**
		 * Confirming reloads with force, discarding unsaved edits.
		 */
		class ReloadConfirmListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				reload(true);
				dialog.dismiss();
			}
		}
		
	}
	
	/**
	 * Content is installed before the undo history is cleared, so the load itself cannot be
	 * undone; readOnly then forces input mode 1.
	 */
	class ContentLoadedTask implements Runnable {
		
		private final String content;
		
		private final String hash;
		
		ContentLoadedTask(String content, String hash) {
			this.content = content;
			this.hash = hash;
		}
		
		public void run() {
			refreshContent(content);
			editor.clearUndoHistory();
			editor.setEdited(false);
			editor.moveCaret(caretPosition);
			savedHash = hash;
			forceReload = false;
			if (readOnly) {
				editor.setEditable(false);
				editor.setInputMode(1);
				editable = false;
			} else {
				editor.setInputMode(0);
			}
			editor.invalidate();
			contentLoaded = true;
		}
	}
	
	class ScrollToSearchTask implements Runnable {
		public void run() {
			editor.selectLines(pendingStartLine, pendingLineCount);
			pendingStartLine = 0;
			pendingLineCount  = 0;
		}
	}
	
	/**
	 * Focuses the field before clearing it; SearchTextWatcher then hides the button and resets the
	 * filter.
	 */
	class ClearTextListener implements View.OnClickListener {
		
		private final EditText searchText;
		
		ClearTextListener(EditText et) {
			searchText = et;
		}
		
		public void onClick(View view) {
			searchText.requestFocus();
			searchText.setText("");
		}
		
	}
	
	class SearchTextWatcher implements TextWatcher {
		
		private ImageView clearButton;
		
		private SmaliHelpAdapter adapter;
		
		SearchTextWatcher(ImageView clearButton, SmaliHelpAdapter adapter) {
			this.clearButton = clearButton;
			this.adapter = adapter;
		}
		
		public void afterTextChanged(Editable s) {
			if (s.length() == 0)
				clearButton.setVisibility(View.GONE);
			else
				clearButton.setVisibility(View.VISIBLE);
			adapter.filter(s.toString());
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}
	
	class SearchDialogListener implements DialogInterface.OnShowListener {
		
		private final AlertDialog dialog;
		
		private final SmaliHelpAdapter adapter;
		
		private final EditText searchText;
		
		private final ru.solranor.apktool.view.CustomListView listView;
		
		SearchDialogListener(AlertDialog dialog, SmaliHelpAdapter adapter, EditText searchText, ru.solranor.apktool.view.CustomListView listView) {
			this.dialog = dialog;
			this.adapter = adapter;
			this.searchText = searchText;
			this.listView = listView;
		}
		
		/**
		 * If the adapter has a current position, a one-shot listener is registered before
		 * notifying, so the list scrolls there once the data change is handled.
		 */
		public void onShow(DialogInterface dialogInterface) {
			Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			button.setOnClickListener(new ToggleButtonListener(adapter, button, searchText, listView));
			int scrollToPosition = adapter.getCurrentPosition();
			if (scrollToPosition >= 0) {
				listView.setHandleDataChangedListener(new ShowScrollRestorer(listView, scrollToPosition));
				adapter.notifyDataSetChanged();
			}
		}
		
		class ToggleButtonListener implements Button.OnClickListener {
			
			private final SmaliHelpAdapter adapter;
			
			private final Button button;
			
			private final EditText searchText;
			
			private final ru.solranor.apktool.view.CustomListView listView;
			
			ToggleButtonListener(SmaliHelpAdapter adapter, Button button, EditText searchText, ru.solranor.apktool.view.CustomListView listView) {
				this.adapter = adapter;
				this.button = button;
				this.searchText = searchText;
				this.listView = listView;
			}
			
			public void onClick(View view) {
				// A true result labels the button for returning to methods, otherwise for strings;
				// the current search text is reapplied to the new mode.
				if (adapter.toggleMode()) {
					button.setText(R.string.list_methods);
				} else {
					button.setText(R.string.list_strings);
				}
				if (searchText.getText().length() > 0)
					adapter.filter(searchText.getText().toString());
				int scrollToPosition = adapter.getCurrentPosition();
				if (scrollToPosition >= 0) {
					listView.setHandleDataChangedListener(new ToggleScrollRestorer(listView, scrollToPosition));
					adapter.notifyDataSetChanged();
				}
			}
			
			class ToggleScrollRestorer implements ru.solranor.apktool.view.CustomListView.HandleDataChangedListener {
				
				private final ru.solranor.apktool.view.CustomListView listView;
				
				private final int scrollToPosition;
				
				ToggleScrollRestorer(ru.solranor.apktool.view.CustomListView lview, int position) {
					listView = lview;
					scrollToPosition = position;
				}
				
				@Override
				public void onDataChanged() {
					// Unregisters itself first so the scroll happens once.
					listView.setHandleDataChangedListener(
						null
					);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						View topView = listView.getChildAt(0);
						// Keeps the first child's pixel offset: top 12 with padding 8 gives offset
						// 4.
						int topOffset = (topView == null) ? 0 : topView.getTop() - listView.getPaddingTop();
						listView.setSelectionFromTop(scrollToPosition, topOffset);
					} else
						listView.setSelection(scrollToPosition);
				}
			}
			
		}
		
		class ShowScrollRestorer implements ru.solranor.apktool.view.CustomListView.HandleDataChangedListener {
			
			private final ru.solranor.apktool.view.CustomListView listView;
			
			private final int scrollToPosition;
			
			ShowScrollRestorer(ru.solranor.apktool.view.CustomListView lview, int position) {
				listView = lview;
				scrollToPosition = position;
			}
			
			@Override
			public void onDataChanged() {
				// Unregisters itself before scrolling so later data changes do not move the list.
				listView.setHandleDataChangedListener(
					null
				);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					View topView = listView.getChildAt(0);
					// The offset is the first child's top minus the list's top padding, zero when
					// no child exists.
					int topOffset = (topView == null) ? 0 : topView.getTop() - listView.getPaddingTop();
					listView.setSelectionFromTop(scrollToPosition, topOffset);
				} else
					listView.setSelection(scrollToPosition);
			}
		}
		
	}
	
	/**
	 * Delayed by onEditStateChanged; canSave is checked again because a save or translation may
	 * have happened meanwhile.
	 */
	class AutoSaveTask implements Runnable {
		public void run() {
			// save only if no further edits happened during the delay
			if (Settings.autoSaveDelay != 0 && System.currentTimeMillis() - lastEditTime >= Settings.autoSaveDelay * 1000)
				if (canSave())
					saveFile();
		}
	}

}
