package permission;

import android.app.Activity;
import android.content.Context;

/**
 * For an Activity that is not an AppCompatActivity: the framework's own calls.
 */
public final class FrameworkPermissionRequest extends BasePermissionRequest {

	public FrameworkPermissionRequest(Activity activity) {
		super(activity);
	}

	@Override
	public final void requestPermissions(int requestCode, String... permissions) {
		((Activity) target).requestPermissions(permissions, requestCode);
	}

	@Override
	public final Context getContext() {
		return (Activity) target;
	}

	@Override
	public final boolean shouldShowRationale(String permission) {
		return ((Activity) target).shouldShowRequestPermissionRationale(permission);
	}
}
