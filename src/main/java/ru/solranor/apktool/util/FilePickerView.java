/*
 * Shows a scrolling directory listing inside a dialog and reports the chosen path through a
 * callback. Directories are listed first, then files, each sorted by name ignoring case, and the
 * filter decides which files appear. Each directory opened is remembered in Settings under
 * "picker_path" plus an optional suffix, so separate pickers reopen where they left off. When a
 * file is chosen, path is set, the callback runs and the dialog is cancelled, so setCallback and
 * setDialog must be called before the user can pick. In archive mode, picking a non-.apk zip lists
 * the .apk entries at its top level in the background and copies the chosen one into the cache
 * directory.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import androidx.appcompat.app.AlertDialog;
import archive.zip.ZipArchive;
import archive.zip.ZipEntry;
import ru.solranor.apktkol.R;
import ru.solranor.apktool.task.IconLoadTask;
import ru.solranor.apktool.view.CustomListView;

public class FilePickerView extends CustomListView {

	private Context context;
	private String path;
	private AlertDialog dialog;
	private boolean showAllFiles;
	private FileAdapter adapter;
	private IconCache iconCache;
	private ArrayList<String> entries;
	/**
	 * True when the current directory is one of the storage roots; it decides whether row 0 is the
	 * " .." entry and whether Back climbs or asks to confirm leaving.
	 */
	private boolean atRoot;
	/**
	 * Time in milliseconds of the last Back press at a root; used for the two-second double-press
	 * check.
	 */
	private long lastBackTime = 0;
	private String[] filters;
	private Runnable callback;
	private boolean archiveMode;
	private String titlePattern;
	private String pathSuffix;

	public FilePickerView(Context context) {
		super(context);
		setDivider(null);
		setDividerHeight(0);
		setFastScrollEnabled(true);
		this.context = context;
		dialog = null;
		showAllFiles = false;
		atRoot = true;
		archiveMode = false;
		titlePattern = "%s";
		pathSuffix = "";
		path = Settings.getString(context, "picker_path", Environment.getExternalStorageDirectory().getAbsolutePath());
		iconCache = new IconCache(this.context);
		iconCache.setMode(Settings.iconMode);
		entries = new ArrayList<>();
		adapter = new FileAdapter(entries);
		setAdapter(adapter);
	}

	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

	}

	public void setDialog(AlertDialog d) {
		this.dialog = d;

	}

	public void setArchiveMode(boolean b) {
		this.archiveMode = b;

	}

	/**
	 * A null array clears the filter, so only directories are shown unless all files are enabled;
	 * an empty array is ignored and the previous filter stays.
	 */
	public void setFilter(String[] s) {
		if (s == null || s.length != 0) {
			this.filters = s;

		}

	}

	public void setCallback(Runnable r) {
		this.callback = r;

	}

	public void setPath(String p) {
		this.path = p;

	}

	/**
	 * Switches to the suffix's own remembered-path key and loads its stored directory, keeping the
	 * current path if nothing is stored yet.
	 */
	public void setPathSuffix(String s) {
		if (s != null) {
			this.pathSuffix = s;
			this.path = Settings.getString(context, "picker_path" + pathSuffix, path);

		}

	}

	public void setTitlePattern(String s) {
		this.titlePattern = s;

	}

	/**
	 * Resets the path to the primary external storage when the remembered one lies outside it.
	 */
	public void ensureStorageRoot() {
		String s = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!path.startsWith(s)) {
			path = s;

		}

	}

	public void showAllFiles() {
		this.showAllFiles = true;

	}

	public String getPath() {
		return path;
	}

	public String getCurrentName() {
		return new File(path).getName();

	}

	public void openCurrent() {
		File f = new File(path);
		// Falls back to primary external storage when the stored path is missing, is not a
		// directory or cannot be read.
		navigateTo(!f.exists() || !f.isDirectory() || !f.canRead() ? Environment.getExternalStorageDirectory() : f);

	}

	/**
	 * Returns true when the press is handled here. At a root the first press shows a toast and a
	 * second press within 2000 ms returns false, letting the caller close.
	 */
	public boolean goBack() {
		if (!atRoot) {
			navigateTo(new File(path).getParentFile());
		} else {
			long now = System.currentTimeMillis();
			if (now - lastBackTime > 2000) {
				Toaster.showToast(context, R.string.click_once_more2);
				lastBackTime = now;
				return true;
			} else {
				return false;

			}

		}
		return true;
	}

	/**
	 * Opening a directory saves it as the remembered path. In archive mode a file not ending in
	 * .apk goes to openArchive, and anything else counts as the choice, with its parent directory
	 * remembered.
	 */
	public void navigateTo(File f) {
		path = f.getAbsolutePath();
		if (f.isDirectory()) {
			if (dialog != null) {
				dialog.setTitle(String.format(titlePattern, f.getName()));
			}
			Settings.putString(context, "picker_path" + pathSuffix, f.getAbsolutePath());
			adapter.replaceEntries(listEntries(f));
			setSelection(0);
		} else if (archiveMode && !f.getName().toLowerCase().endsWith(".apk")) {
			openArchive(f);
		} else {
			Settings.putString(context, "picker_path" + pathSuffix, f.getParent());
			callback.run();
			dialog.cancel();

		}

	}

	private List<String> listEntries(File file) {
		String[] storages = FileUtils.getStorageRoots(context);
		List<String> result = new ArrayList<>();
		// atRoot is only updated when storage roots are known; otherwise it keeps its previous
		// value and no " .." row is added.
		if (storages != null) {
			boolean belowRoot = true;
			for (int i = 0; i < storages.length; i++) {
				if (file.getAbsolutePath().equals(storages[i])) {
					belowRoot = false;
				}
			}
			atRoot = !belowRoot;
			if (belowRoot) {
				result.add(0, " ..");
			}
		}
		File[] files = file.listFiles(new PickerFileFilter());
		if (files != null) {
			Arrays.sort(files, new FileNameComparator()); // sort
			for (int i = 0; i < files.length; i++) { // dirs
				File f = files[i];
				if (f.isDirectory()) {
					result.add(f.getName());
				}
			}
			for (int i = 0; i < files.length; i++) { // other files
				File f = files[i];
				if (!f.isDirectory()) {
					result.add(f.getName());
				}
			}
		}
		return result;
	}

	private void openArchive(File file) {
		if (FileUtils.isZip(file)) {
			ArchiveSearchTask t = new ArchiveSearchTask(context);
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
		}
	}

	/**
	 * With all files enabled everything passes. Otherwise directories always pass, and a regular
	 * file passes only if filters is set and its name ends with "." plus one suffix, ignoring
	 * case, e.g. "App.APK" for "apk".
	 */
	class PickerFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			if (showAllFiles) {
				return true;
			}
			if (filters != null && file.isFile()) {
				String s = file.getName();
				for (String suffix : filters) {
					if (s.toLowerCase().endsWith("." + suffix.toLowerCase())) {
						return true;

					}

				}
				return false;
			} else {
				return file.isDirectory();

			}

		}

	}

	private class FileAdapter extends BaseAdapter {

		private List<String> entries = null;
		private int folderColor;

		public FileAdapter(List<String> e) {
			this.entries = e;
			// The folder tint is picked from the theme once, when the adapter is built.
			folderColor = ColorUtils.getColor(context, Settings.darkTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
		}

		@Override
		public int getCount() {
			return entries != null ? entries.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getEntry(int position) {
			return entries != null ? entries.get(position) : null;
		}

		/**
		 * Refills the same list object the constructor was given, so the outer entries field stays
		 * in step with the adapter.
		 */
		public void replaceEntries(List<String> l) {
			entries.clear();
			entries.addAll(l);
			notifyDataSetChanged();
		}

		/**
		 * Reuses the recycled row and its EntryHolder when one is given, inflating a new one only
		 * when none is given.
		 */
		@Override
		public View getView(int i, View v, ViewGroup parent) {
			View view = v;
			EntryHolder holder;
			if (view == null) {
				view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.files_entry, null);
				holder = new EntryHolder();
				holder.icon = view.findViewById(R.id.icon);
				holder.nameView = view.findViewById(R.id.name);
				holder.detailsView = view.findViewById(R.id.details);
				view.setTag(holder);
			} else {
				holder = (EntryHolder) view.getTag();

			}
			holder.position = i;
			String entry = entries.get(i);
			// Rows with a blank name are returned without being filled.
			if (entry == null || Toaster.isBlank(entry)) {
				return view;
			}
			File currentDir = new File(path);
			// Row 0 stands for the parent directory whenever the listing is below a root, matching
			// the " .." inserted by listEntries.
			boolean isUpDir = i == 0 && !atRoot;
			File f = isUpDir ? currentDir.getParentFile() : new File(path, entry);
			String details;
			if (isUpDir) {
				details = f.getAbsolutePath();
			} else {
				details = Toaster.formatDate(f.lastModified());
				if (!f.isDirectory() && !isUpDir) {
					details += ", " + SizeFormat.format(f.length(), Settings.sizeFormat);
				}
			}
			holder.detailsView.setText(details);
			holder.detailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.summarySize());
			holder.nameView.setText(entry);
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			holder.icon.setTag(f.getAbsolutePath());
			// Files get a type icon from IconResolver, whose first element is compared here with a
			// drawable id. Image files also start a thumbnail load in the pool; if the pool
			// rejects the task, the type icon stays. Directories and the up row get the tinted
			// folder icon.
			if (!f.isDirectory() && !isUpDir) {
				String name = entry.toLowerCase();
				int[] icon = IconResolver.resolve(context, name);
				Bitmap bm = iconCache.getIcon(icon[1], icon[0]);
				holder.icon.setImageBitmap(bm);
				if (MimeTypes.isImage(name) || icon[0] == R.drawable.ic_image) {
					IconLoadTask task = new IconLoadTask(context, holder.icon);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{f});
					} catch (RejectedExecutionException e) {}
				}
			} else {
				Bitmap bm = iconCache.getIcon(folderColor, R.drawable.ic_folder);
				holder.icon.setImageBitmap(bm);

			}
			// New listeners each time, since recycled rows must act on the file they now show.
			view.setOnClickListener(new EntryClickListener(f));
			view.setOnLongClickListener(new EntryLongClickListener(f, isUpDir));
			return view;
		}

		class EntryClickListener implements View.OnClickListener {

			private final File file;

			EntryClickListener(File file) {
				this.file = file;

			}

			@Override
			public void onClick(View v) {
				navigateTo(file);

			}

		}

		class EntryLongClickListener implements View.OnLongClickListener {

			private final File file;
			private final boolean isUpDir;

			EntryLongClickListener(File file, boolean isUpDir) {
				this.file = file;
				this.isUpDir = isUpDir;

			}

			@Override
			public boolean onLongClick(View v) {
				// Long press picks a directory itself, but only in directory-only mode: no filter,
				// not showing all files, and not the up row. The parent is stored as the
				// remembered path.
				if (file.isDirectory() && filters == null && !isUpDir && !showAllFiles) {
					path = file.getAbsolutePath();
					Settings.putString(context, "picker_path" + pathSuffix, file.getParent());
					callback.run();
					dialog.cancel();
				}
				return true;
			}

		}

	}

	private class EntryHolder {

		public int position;
		public ImageView icon;
		public TextView nameView;
		public TextView detailsView;

	}

	/**
	 * Orders files by name, ignoring case; it casts its arguments to File.
	 */
	public class FileNameComparator implements Comparator<Object> {

		@Override
		public int compare(Object f1, Object f2) {
			String s1 = ((File) f1).getName();
			String s2 = ((File) f2).getName();
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}

	}

	/**
	 * Runs in the pool: a progress dialog that cannot be cancelled is shown first, the archive is
	 * scanned off the UI thread, and the result list or a not-found toast follows on the UI
	 * thread.
	 */
	private class ArchiveSearchTask extends AsyncTask {

		private Context context;
		private AlertDialog progressDialog;
		private List<String> apkNames = new ArrayList<>();
		private File apkFile;

		public ArchiveSearchTask(Context context) {
			this.context = context;

		}

		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			AlertDialog.Builder ab = new AlertDialog.Builder(context).setView(v).setCancelable(false);
			progressDialog = ab.create();
			progressDialog.show();

		}

		protected Boolean searchApk(File[] files) {
			try {
				apkFile = files[0];
				ZipArchive za = new ZipArchive(apkFile);
				Enumeration entries = za.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) entries.nextElement();
					String name = ze.getName();
					// Keeps only file entries at the archive's top level, with no '/' in the name,
					// ending in .apk, and each name once.
					if (!ze.isDirectory() && name.toLowerCase().endsWith(".apk") && name.indexOf('/') == -1 && !apkNames.contains(name)) {
						apkNames.add(name);

					}

				}
				za.close();
				return true;
			} catch (Exception e) {
				return false;
			} catch (OutOfMemoryError e) {
				return false;

			}

		}

		protected void showSearchResult(Boolean success) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();

			}
			// A scan that succeeds but finds no .apk also shows the not-found toast.
			if (success && !apkNames.isEmpty()) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context).setItems(apkNames.toArray(new String[apkNames.size()]), new ApkPickListener()).setPositiveButton(R.string.cancel, null);
				ab.create().show();
			} else {
				Toaster.showToast(context, R.string.not_found);

			}

		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchApk((File[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showSearchResult((Boolean) result);
		}

		class ApkPickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The chosen list index maps straight to apkNames, whose order matches the items
				// shown.
				ArchiveCopyTask task = new ArchiveCopyTask(context, apkFile);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apkNames.get(which)});
			}

		}

	}

	/**
	 * Extracts one named entry from the archive into the cache directory and, on success, returns
	 * the extracted file as the picker's result.
	 */
	private class ArchiveCopyTask extends AsyncTask {

		private Context context;
		private File source;
		private File target;
		private AlertDialog progressDialog;

		public ArchiveCopyTask(Context context, File source) {
			this.context = context;
			this.source = source;

		}

		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			AlertDialog.Builder ab = new AlertDialog.Builder(context).setView(v).setCancelable(false);
			progressDialog = ab.create();
			progressDialog.show();

		}

		protected Boolean copyFromArchive(String[] files) {
			try {
				// The target name is the entry name passed through Toaster.safeName; any file
				// already there is overwritten.
				target = new File(FileUtils.getCacheDir(), Toaster.safeName(files[0]));
				ZipArchive za = new ZipArchive(source);
				ZipEntry ze = za.getEntry(files[0]);
				byte[] buffer = new byte[BufferSizes.bufferSize()];
				int read;
				try (BufferedInputStream in = new BufferedInputStream(za.getInputStream(ze), buffer.length);
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target), buffer.length)) {
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);

					}
				} finally {
					// Closes the archive whether or not the copy succeeds; the streams close first
					// through try-with-resources.
					za.close();

				}
				return true;
			} catch (Exception e) {} catch (OutOfMemoryError e) {}
			return false;

		}

		protected void showCopyResult(Boolean success) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();

			}
			if (success) {
				// The result is the extracted copy, while the remembered directory is the
				// archive's own folder, so the picker reopens there next time.
				path = target.getAbsolutePath();
				Settings.putString(FilePickerView.this.context, "picker_path" + pathSuffix, source.getParent());
				callback.run();
				dialog.cancel();
			} else {
				Toaster.showToast(context, R.string.error);

			}

		}

		@Override
		protected Object doInBackground(Object[] params) {
			return copyFromArchive((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showCopyResult((Boolean) result);
		}

	}

}
