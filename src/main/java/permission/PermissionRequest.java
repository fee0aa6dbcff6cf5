package permission;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class PermissionRequest {

	/**
	 * An AppCompatActivity gets the compat requester with kind 0, so it is treated as an Activity.
	 * Any other Activity gets the framework requester.
	 */
	public static PermissionRequest forActivity(Activity activity) {
		if (activity instanceof AppCompatActivity)
			return new CompatPermissionRequester(0, activity);
		return new FrameworkPermissionRequest(activity);
	}


	public final Object target;

    public PermissionRequest(Object target) {
        this.target = target;
    }

    public abstract void requestPermissions(int requestCode, String... permissions);

	public abstract Context getContext();

	public abstract boolean shouldShowRationale(String permission);

	/**
	 * Takes the rationale text, the button labels, the dialog theme, the request code and the
	 * permissions to request.
	 */
	public abstract void requestWithRationale(String rationale, String dismissText,
	                                          String yesText, int theme, int requestCode,
	                                          String... permissions);
}
