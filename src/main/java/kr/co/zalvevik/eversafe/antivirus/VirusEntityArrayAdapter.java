package kr.co.zalvevik.eversafe.antivirus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;

/**
 * List of one collection's entities for the dashboard. Each row shows the entity's name and
 * carries the entity as its tag, so the click listener can read it. Entities are matched by id.
 */
public class VirusEntityArrayAdapter extends ArrayAdapter<VirusEntity> {

	private final View.OnClickListener onClickListener;
	/**
	 * Names of the installed-package entries held; the same set is returned every time.
	 */
	private final HashSet<String> harmfulPackageSet = new HashSet<String>();

	public VirusEntityArrayAdapter(Context context) {
		this(context, null);
	}

	public VirusEntityArrayAdapter(Context context, View.OnClickListener onClickListener) {
		super(context, 0);
		this.onClickListener = onClickListener;
	}

	public HashSet<String> getHarmfulPackageSet() {
		return harmfulPackageSet;
	}

	@Override
	public void add(VirusEntity entity) {
		super.add(entity);
		if (entity.getType() == VirusEntity.Type.e_installed_packagename && entity.getName() != null) {
			harmfulPackageSet.add(entity.getName());
		}
	}

	/**
	 * Removes the held entity with the same id as the given one.
	 */
	@Override
	public void remove(VirusEntity entity) {
		for (int i = 0; i < getCount(); i++) {
			final VirusEntity held = getItem(i);
			if (held.getId() != null && held.getId().equals(entity.getId())) {
				super.remove(held);
				if (held.getType() == VirusEntity.Type.e_installed_packagename) {
					harmfulPackageSet.remove(held.getName());
				}
				return;
			}
		}
	}

	@Override
	public void clear() {
		super.clear();
		harmfulPackageSet.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(getContext());
		final VirusEntity entity = getItem(position);
		final int padding = (int) (10F * getContext().getResources().getDisplayMetrics().density);

		row.setPadding(padding, padding, padding, padding);
		row.setText(entity.getName());
		row.setTag(entity);
		if (onClickListener != null) {
			row.setOnClickListener(onClickListener);
		}
		return row;
	}
}
