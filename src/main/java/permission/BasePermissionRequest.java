package permission;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the rationale in a dialog first; only the positive button goes on to the request.
 */
public abstract class BasePermissionRequest extends PermissionRequest {

	public BasePermissionRequest(Object target) {
		super(target);
	}

	/**
	 * As in easypermissions: theme is the dialog theme (0 for the default one) and requestCode is
	 * passed on to requestPermissions.
	 */
	@Override
	public void requestWithRationale(String rationale, String dismissText, String yesText,
	                                 int theme, final int requestCode, final String... permissions) {
		new AlertDialog.Builder(getContext(), theme)
				.setCancelable(false)
				.setMessage(rationale)
				.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(requestCode, permissions);
					}
				})
				.setNegativeButton(dismissText, null)
				.show();
	}
}
