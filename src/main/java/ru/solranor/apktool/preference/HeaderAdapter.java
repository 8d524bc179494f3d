/*
 * Binds preference headers to rows of the given layout. A ViewHolder stored in the row's tag lets
 * recycled rows skip the id lookups, which then happen only when a row is first inflated. Each
 * bind reapplies the text sizes from Settings and picks the header icon, swapping each listed
 * light icon for its dark counterpart when themed icons are on and the theme index is not 0. It
 * also hides an empty summary. Every icon gets a long-click listener, and three long presses on
 * the help icon, counted in one adapter-wide counter, flip the stored "amdm" flag.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class HeaderAdapter extends ArrayAdapter<Header> {

	private Context context;

	private LayoutInflater inflater;

	private int layoutRes;
	
	/**
	 * When true, icons go through the light/dark mapping in getView and a header without an icon
	 * has its icon view hidden; when false the header's icon resource is set as it is.
	 */
	private boolean themedIcons;

	/**
	 * Long-press tally for the help icon, shared by every listener this adapter creates and set
	 * back to 0 after each toggle.
	 */
	private int clickCount = 0;

	static class ViewHolder {

		ImageView icon;

		TextView title, summary;

	}

	public HeaderAdapter(Context context, List<Header> objects, int layoutRes, boolean themedIcons) {
		super(context, 0, objects);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutRes = layoutRes;
		this.themedIcons = themedIcons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.icon);
			holder.title = convertView.findViewById(R.id.title);
			holder.summary = convertView.findViewById(R.id.summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Sizes are set on every bind, not only on inflate, so a recycled row picks up a changed
		// Settings size.
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
		holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.summarySize());

		Header header = getItem(position);
		if (themedIcons) {
			// A header with no icon (0) hides the view; the VISIBLE call below restores it when a
			// recycled row is reused for a header that has an icon.
			if (header.iconRes == 0) {
				holder.icon.setVisibility(View.GONE);
			} else {
				// Theme index 0 keeps the light icon; any other index maps each listed light icon
				// to its dark one, e.g. ic_sign_light becomes ic_sign_dark, while unlisted icons
				// pass through unchanged.
				boolean light = AppUtils.getThemeIndex(context) == 0;
				int icon;
				switch (header.iconRes) {
					case R.drawable.ic_build_light:
						icon = light ? header.iconRes : R.drawable.ic_build_dark;
						break;
					case R.drawable.ic_sign_light:
						icon = light ? header.iconRes : R.drawable.ic_sign_dark;
						break;
					case R.drawable.ic_edit_light:
						icon = light ? header.iconRes : R.drawable.ic_edit_dark;
						break;
					case R.drawable.ic_rebuild_light:
						icon = light ? header.iconRes : R.drawable.ic_rebuild_dark;
						break;
					case R.drawable.ic_help_light:
						icon = light ? header.iconRes : R.drawable.ic_help_dark;
						break;
					case R.drawable.ic_update_light:
						icon = light ? header.iconRes : R.drawable.ic_update_dark;
						break;
					case R.drawable.ic_faq:
						icon = light ? header.iconRes : R.drawable.ic_faq_dark;
						break;
					default:
						icon = header.iconRes;
				}
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(icon);
			}
		} else {
			holder.icon.setImageResource(header.iconRes);
		}
		holder.title.setText(header.getTitle(context.getResources()));
		CharSequence summary = header.getSummary(context.getResources());
		// Visibility is set in both branches because the row may be recycled from a header whose
		// summary was in the other state.
		if (!Toaster.isEmpty(summary)) {
			holder.summary.setVisibility(View.VISIBLE);
			holder.summary.setText(summary);
		} else {
			holder.summary.setVisibility(View.GONE);
		}
		// A new listener is attached on every bind so a recycled icon always refers to the header
		// it now shows.
		holder.icon.setOnLongClickListener(new HeaderLongClickListener(header));
		return convertView;
	}

	class HeaderLongClickListener implements View.OnLongClickListener {

		private final Header header;

		@Override
		public boolean onLongClick(View view) {
			// Only the help header consumes the long press; for any other header it returns false
			// and leaves the press unconsumed.
			if (header.iconRes == R.drawable.ic_help_light) {
				clickCount++;
				// On the third press it reads the flag (default false), stores its inverse and
				// reports the new state, e.g. a stored false shows "DM ON".
				if (clickCount >= 3) {
					boolean amdm = Settings.getBoolean(context, "amdm", false);
					Settings.putBoolean(context, "amdm", !amdm);
					Toaster.showMessage(context, "DM " + (amdm ? "OFF" : "ON"));
					clickCount = 0;
				}
				return true;
			} else return false;
		}

		HeaderLongClickListener(Header header) {
			this.header = header;
		}

	}

}
