/*
 * Renders one drawable into a preview bitmap on a worker thread and shows it in a zoomable dialog,
 * where the user can cycle backgrounds and save the image. setSource must be called before execute
 * to supply the fallback Drawable and file. decodeImage takes a DrawableIconReader and stores the
 * dimensions, SVG and XML text, and bitmap in fields that the UI-thread callbacks read later.
 * showPreview builds the dialog. Its listeners, nested inside PreviewShowListener, share one int[]
 * background mode and reach the task through outer. Saving goes through saveAsSvg, saveAsXml, or,
 * for PNG, a size dialog that starts an ImageExtractTask.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.BitmapUtils;
import ru.solranor.apktool.util.DrawableIconReader;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.xml.ResXmlUtil;
import ru.solranor.apktool.view.ZoomImageView;

public class VectorPreviewTask extends AsyncTask {

	/**
	 * These hold the source dimensions, not the preview's. They appear in the dialog title and set
	 * the aspect ratio for custom PNG sizes.
	 */
	private int width;
	private int height;
	private Bitmap bitmap;
	private String svgContent;
	private String xmlContent;
	private Context context;
	private File file;
	private Drawable drawable;
	private AlertDialog progressDialog;
	private DrawableIconReader imageFile;
	private String errorMessage;
	/**
	 * The longer side of the preview bitmap always gets this length, so small icons are scaled up
	 * and large ones scaled down.
	 */
	private final int maxSize = 2000;

	public VectorPreviewTask(Context context) {
		this.context = context;
		errorMessage = "unknown";
	}

	@Override
	protected void onPreExecute() {
		View progressView = LayoutInflater.from(context)
			.inflate(R.layout.search_progress, null);
		((TextView) progressView.findViewById(R.id.searchprogressTextView1))
			.setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context)
			.setView(progressView)
			.setCancelable(false)
			.create();
		progressDialog.show();
	}

	public void setSource(Drawable drawable, File file) {
		this.drawable = drawable;
		this.file = file;
	}

	/**
	 * The reader branch renders the SVG text; the other branch renders the Drawable from
	 * setSource. In both, the longer side becomes maxSize. For example, 24×12 gives width >
	 * height, so the preview is 2000 by 2000*12/24 = 1000. A square source takes the else branch
	 * and becomes 2000×2000.
	 */
	protected Boolean decodeImage(DrawableIconReader[] params) {
		Boolean success;
		try {
			imageFile = params[0];
			if (imageFile != null && imageFile.isVector() || drawable == null) {
				// The reader's file replaces the one from setSource, so the title and saved names
				// come from the reader.
				file = imageFile.getFile();
				svgContent = imageFile.getSvgContent();
				xmlContent = imageFile.getXmlContent();
				width = imageFile.getWidth();
				height = imageFile.getHeight();
				int previewWidth = width;
				int previewHeight = height;
				if (width > height) {
					previewWidth = maxSize;
					previewHeight = maxSize * height / width;
				} else {
					previewHeight = maxSize;
					previewWidth = maxSize * width / height;
				}
				bitmap = BitmapUtils.renderSvg(svgContent, previewWidth, previewHeight);
				success = true;
			} else {
				// Without a reader, the Drawable's intrinsic size serves as the source dimensions.
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				int previewWidth = width;
				int previewHeight = height;
				if (width > height) {
					previewWidth = maxSize;
					previewHeight = maxSize * height / width;
				} else {
					previewHeight = maxSize;
					previewWidth = maxSize * width / height;
				}
				bitmap = BitmapUtils.renderDrawable(drawable, previewWidth, previewHeight);
				success = true;
			}
		} catch (OutOfMemoryError | Exception e) {
			errorMessage = e.getMessage();
			success = false;
		}
		return success;
	}

	protected void showPreview(Boolean result) {
		// Any exception from closing the progress dialog is ignored, so the result is still
		// reported.
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
		} catch (Exception e) {}
		if (!result) {
			Toaster.showMessage(context, context.getString(R.string.errorf, errorMessage));
			return;
		}
		try {
			// A one-element array lets every listener read and change the same mode. A stored
			// value above 7 is capped at 7.
			final int[] bgMode = {Math.min(7, Settings.getInt(context, "vector_preview_background", 0))};
			int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
			int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
			ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(matchParent, wrapContent);
			ZoomImageView zoomView = new ZoomImageView(context);
			zoomView.setZoomable(true);
			zoomView.setMaximumScale(10.0f);
			// The background starts transparent; the saved mode is applied once the dialog is
			// showing.
			zoomView.setBackgroundColor(0);
			zoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			zoomView.setImageBitmap(bitmap);
			zoomView.setLayoutParams(fill);
			// The save and background buttons get null listeners here. onShow replaces them with
			// View click listeners, so pressing those buttons does not close the dialog.
			AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.previewf, file.getName() + " (" + width + "×" + height + ")"))
				.setView(zoomView)
				.setPositiveButton(R.string.close_cur, null)
				.setNegativeButton(R.string.save, null)
				.setNeutralButton(R.string.background, null)
				.create();
			dialog.setOnShowListener(
				new PreviewShowListener(dialog, bgMode, zoomView));
			// The dialog is shown 100 ms later through a Handler on the current thread's looper.
			new Handler().postDelayed(new ShowDialogRunnable(dialog), 100);
		} catch (Exception e) {
			Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
		}
	}

	/**
	 * Wires the dialog's buttons once it is showing, since AlertDialog.getButton returns them only
	 * after show.
	 */
	class PreviewShowListener implements DialogInterface.OnShowListener {

		private final VectorPreviewTask outer = VectorPreviewTask.this;

		private final int[] bgMode;

		private final AlertDialog dialog;

		private final ZoomImageView view;

		public void onShow(DialogInterface dialog) {
			Button neutral = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
				new OptionsMenuClickListener());
			neutral.setOnClickListener(
				new BackgroundClickListener(bgMode, view));
			// The saved background is applied in a later looper message, after onShow returns.
			new Handler().post(
				new ApplyBackgroundRunnable(view, bgMode));
		}

		PreviewShowListener(AlertDialog dialog, int[] bgMode, ZoomImageView view) {
			this.dialog = dialog;
			this.bgMode = bgMode;
			this.view = view;
		}

		class OptionsMenuClickListener implements View.OnClickListener {

			public void onClick(View v) {
				// The popup is anchored to the save button. It opens to the left when the
				// menu_position setting is "0" and to the right otherwise.
				PopupMenu submenu = new PopupMenu(outer.context, v);
				submenu.setGravity(Settings.getString(outer.context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				// PNG is always offered. A second entry appears only for vector input: SVG when
				// the reader reports SVG-only content or gradients, otherwise XML if convertible.
				// Both share id 1011, so at most one of them is added.
				submenu.getMenu().add(0, 1010, 0, "PNG")
					.setOnMenuItemClickListener(new PngItemListener());
				if (outer.imageFile != null && outer.imageFile.isVector()) {
					if (outer.imageFile.hasSvgOnly() || outer.imageFile.hasGradients()) {
						submenu.getMenu().add(0, 1011, 0, "SVG")
							.setOnMenuItemClickListener(new SvgItemListener());
					} else if (outer.imageFile.isXmlConvertible()) {
						submenu.getMenu().add(0, 1011, 0, "XML")
							.setOnMenuItemClickListener(new XmlItemListener());
					}
				}
				submenu.show();
			}

			class PngItemListener implements MenuItem.OnMenuItemClickListener {

				public boolean onMenuItemClick(MenuItem item) {
					outer.showCustomSizeDialog();
					return true;
				}

			}

			class SvgItemListener implements MenuItem.OnMenuItemClickListener {

				public boolean onMenuItemClick(MenuItem item) {
					return outer.saveAsSvg();
				}

			}

			class XmlItemListener implements MenuItem.OnMenuItemClickListener {

				public boolean onMenuItemClick(MenuItem item) {
					return outer.saveAsXml();
				}

			}

		}

		/**
		 * Advances the shared mode on each press and redraws the background.
		 */
		class BackgroundClickListener implements View.OnClickListener {

			private final int[] bgMode;

			private final ZoomImageView view;

			public void onClick(View v) {
				// The mode cycles through 0 to 7 and wraps: 3 becomes 4, and 7 becomes 0.
				if (bgMode[0] >= 7) {
					bgMode[0] = 0;
				} else {
					bgMode[0]++;
				}
				new Handler().post(
					new BackgroundCycleRunnable(view, bgMode));
			}

			BackgroundClickListener(int[] bgMode, ZoomImageView view) {
				this.bgMode = bgMode;
				this.view = view;
			}

			class BackgroundCycleRunnable implements Runnable {

				private final ZoomImageView view;

				private final int[] bgMode;

				public void run() {
					outer.applyBackground(view, bgMode[0]);
				}

				BackgroundCycleRunnable(ZoomImageView view, int[] bgMode) {
					this.view = view;
					this.bgMode = bgMode;
				}

			}

		}

		/**
		 * Applies whatever mode the shared array holds when the dialog first shows.
		 */
		class ApplyBackgroundRunnable implements Runnable {

			private final ZoomImageView view;

			private final int[] bgMode;

			public void run() {
				outer.applyBackground(view, bgMode[0]);
			}

			ApplyBackgroundRunnable(ZoomImageView view, int[] bgMode) {
				this.view = view;
				this.bgMode = bgMode;
			}

		}

	}

	class ShowDialogRunnable implements Runnable {

		private final AlertDialog dialog;

		public void run() {
			dialog.show();
		}

		ShowDialogRunnable(AlertDialog dialog) {
			this.dialog = dialog;
		}

	}

	/**
	 * Asks for the PNG's longer side, prefilled with the source's longer side. The label previews
	 * the resulting size as the user types, and OK starts the export.
	 */
	private void showCustomSizeDialog() {
		View inputView = LayoutInflater.from(context)
			.inflate(R.layout.mdialog, null);
		TextView label = (TextView) inputView.findViewById(R.id.mdialogTextView1);
		label.setText(context.getString(R.string.custom_size_info, width + "×" + height));
		EditText editText = (EditText) inputView.findViewById(R.id.mdialogEditText1);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setText(String.valueOf(Math.max(width, height)));
		editText.setHint(R.string.custom_size);
		editText.addTextChangedListener(new SizeTextWatcher(label));
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle("PNG - " + context.getString(R.string.custom_size))
			.setView(inputView)
			.setPositiveButton(R.string.ok, new SizeConfirmListener(editText))
			.setNegativeButton(R.string.cancel, null)
			.create();
		// Requests a visible soft keyboard so it opens together with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(
			new FocusOnShowListener(editText));
		dialog.show();
	}

	class SizeTextWatcher implements TextWatcher {

		private final VectorPreviewTask outer = VectorPreviewTask.this;

		private final TextView label;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		/**
		 * Empty or unparsable text shows "..." in the label. Otherwise the entered value becomes
		 * the longer side. For example, a 48×24 source with 256 entered gives a height of
		 * 24*256/48 = 128 and a label of 256×128. Math.abs turns -256 into 256.
		 */
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				label.setText(outer.context.getString(R.string.custom_size_info, "..."));
			} else {
				try {
					int requested = Math.abs(Integer.parseInt(s.toString()));
					int calculatedWidth = requested;
					int calculatedHeight = requested;
					if (width > height) {
						calculatedHeight = height * requested / width;
					} else {
						calculatedWidth = width * requested / height;
					}
					label.setText(outer.context.getString(R.string.custom_size_info, calculatedWidth + "×" + calculatedHeight));
				} catch (Exception e) {
					label.setText(outer.context.getString(R.string.custom_size_info, "..."));
				}
			}
		}

		SizeTextWatcher(TextView label) {
			this.label = label;
		}

	}

	class SizeConfirmListener implements DialogInterface.OnClickListener {

		private final VectorPreviewTask outer = VectorPreviewTask.this;

		private final EditText input;

		/**
		 * Sizes are computed the same way as in SizeTextWatcher. The task receives the file, the
		 * Drawable and the SVG text. It runs on THREAD_POOL_EXECUTOR, so it does not wait behind
		 * other AsyncTasks on the default serial executor. Any failure, including a parse error,
		 * shows a generic error toast.
		 */
		public void onClick(DialogInterface dialog, int which) {
			try {
				int requested = Math.abs(Integer.parseInt(input.getText().toString()));
				int targetWidth = requested;
				int targetHeight = requested;
				if (width > height) {
					targetHeight = height * requested / width;
				} else {
					targetWidth = width * requested / height;
				}
				ImageExtractTask extractTask = new ImageExtractTask(outer.context, outer.file, targetWidth, targetHeight);
				extractTask.setIcon(outer.drawable);
				extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{outer.svgContent});
			} catch (Exception e) {
				Toaster.showToast(outer.context, R.string.error);
			}
		}

		SizeConfirmListener(EditText input) {
			this.input = input;
		}

	}

	class FocusOnShowListener implements DialogInterface.OnShowListener {

		private final EditText input;

		/**
		 * Focusing and selecting the prefilled number lets typing replace it directly.
		 */
		public void onShow(DialogInterface dialog) {
			input.requestFocus();
			input.selectAll();
		}

		FocusOnShowListener(EditText input) {
			this.input = input;
		}

	}

	/**
	 * Only the last extension is removed, and only if the dot is not the first character:
	 * "icon.xml" becomes "icon", while ".hidden" stays whole. The file is saved next to the source
	 * when its parent folder is writable and all_to_out_dir is off. Otherwise it goes to
	 * Settings.outputDir, which is validated, with a message and false returned on failure.
	 */
	private boolean saveAsSvg() {
		int dotIndex = file.getName().lastIndexOf('.');
		String baseName = file.getName();
		if (dotIndex > 0) {
			baseName = baseName.substring(0, dotIndex);
		}
		String outputDir;
		boolean sameFolder = FileUtils.isWritable(context, file.getParentFile())
			&& !Settings.getBoolean(context, "all_to_out_dir", false);
		if (sameFolder) {
			outputDir = file.getParent();
		} else {
			outputDir = Settings.outputDir;
			if (outputDir == null) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
				return false;
			}
			File dir = new File(outputDir);
			if (!dir.exists() && !dir.mkdirs()) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, outputDir));
				return false;
			}
			if (!dir.isDirectory()) {
				Toaster.showMessage(context, context.getString(R.string.not_directory, outputDir));
				return false;
			}
		}
		String newFileName = FileUtils.uniqueName(context, outputDir, baseName, ".svg", 0);
		File savedFile = new File(outputDir, newFileName);
		// The SVG text is prefixed with a one-line XML comment header.
		String outputContent = "Created by Apktool M";
		outputContent = "<!-- " + outputContent + " – https://vendor.example/apktool -->\n";
		outputContent = outputContent + svgContent;
		ResXmlUtil.writeFile(savedFile, outputContent);
		// The main activity's file list is refreshed so the new file appears.
		MainActivity.getInstance().refreshFileList();
		Toaster.showMessage(context, context.getString(R.string.extraction, savedFile.getAbsolutePath()));
		return true;
	}

	/**
	 * Uses the same naming and folder rules as saveAsSvg, but writes the XML text unchanged under
	 * a .xml extension.
	 */
	private boolean saveAsXml() {
		int dotIndex = file.getName().lastIndexOf('.');
		String baseName = file.getName();
		if (dotIndex > 0) {
			baseName = baseName.substring(0, dotIndex);
		}
		String outputDir;
		boolean sameFolder = FileUtils.isWritable(context, file.getParentFile())
			&& !Settings.getBoolean(context, "all_to_out_dir", false);
		if (sameFolder) {
			outputDir = file.getParent();
		} else {
			outputDir = Settings.outputDir;
			if (outputDir == null) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
				return false;
			}
			File dir = new File(outputDir);
			if (!dir.exists() && !dir.mkdirs()) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, outputDir));
				return false;
			}
			if (!dir.isDirectory()) {
				Toaster.showMessage(context, context.getString(R.string.not_directory, outputDir));
				return false;
			}
		}
		String newFileName = FileUtils.uniqueName(context, outputDir, baseName, ".xml", 0);
		File savedFile = new File(outputDir, newFileName);
		String outputContent = "";
		outputContent = outputContent + xmlContent;
		ResXmlUtil.writeFile(savedFile, outputContent);
		MainActivity.getInstance().refreshFileList();
		Toaster.showMessage(context, context.getString(R.string.extraction, savedFile.getAbsolutePath()));
		return true;
	}

	/**
	 * Mode 1 shows a checker pattern, modes 2 to 7 show solid colours, and any other value leaves
	 * the view transparent. The mode is stored so the next preview starts with it.
	 */
	private void applyBackground(ZoomImageView view, int mode) {
		int color;
		switch (mode) {
			case 1:
				color = 0;
				view.setBackgroundResource(R.drawable.solranor_picker_alpha_repeat);
				notifyViewUpdate(view);
				break;
			case 2:
				color = 0xFFFFFFFF;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
				break;
			case 3:
				color = 0xFF888888;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
				break;
			case 4:
				color = 0xFF000000;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
				break;
			case 5:
				color = 0xFFFF0000;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
				break;
			case 6:
				color = 0xFF00FF00;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
				break;
			case 7:
				color = 0xFF0000FF;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
				break;
			default:
				color = 0;
				view.setBackgroundColor(color);
				notifyViewUpdate(view);
		}
		Settings.putInt(context, "vector_preview_background", mode);
	}

	/**
	 * Invalidating forces a redraw so the new background appears at once.
	 */
	private void notifyViewUpdate(ZoomImageView view) {
		view.invalidate();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return decodeImage((DrawableIconReader[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showPreview((Boolean) result);
	}

}
