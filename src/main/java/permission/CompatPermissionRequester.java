package permission;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/**
 * With kind 0 the target is cast to Activity. With any other kind it is cast to an androidx
 * Fragment, so a mismatched target throws ClassCastException on first use.
 */
public final class CompatPermissionRequester extends BasePermissionRequest {

	// 0: target is an Activity, otherwise a Fragment
	public final int kind;

	public CompatPermissionRequester(int kind, Object target) {
		super(target);
		this.kind = kind;
	}

	@Override
	public final void requestPermissions(int requestCode, String... permissions) {
		switch (kind) {
			case 0:
				ActivityCompat.requestPermissions((Activity)target, permissions, requestCode);
				return;
			default:
				((Fragment)target).requestPermissions(permissions, requestCode);
		}
	}

	@Override
	public final Context getContext() {
		switch (kind) {
			case 0:
				return (Context)target;
			default:
				// This is null while the fragment is not attached to an activity.
				return ((Fragment)target).getActivity();
		}
	}

	@Override
	public final boolean shouldShowRationale(String permission) {
		switch (kind) {
			case 0:
				return ActivityCompat.shouldShowRequestPermissionRationale((Activity)target,
						permission);
			default:
				return ((Fragment)target).shouldShowRequestPermissionRationale(permission);
		}
	}
}
