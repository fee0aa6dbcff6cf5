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
	 * As in easypermissions: title is the dialog theme (0 for the default one) and message the
	 * request code passed on to requestPermissions.
	 */
	@Override
	public void requestWithRationale(String rationale, String dismissText, String yesText,
	                                 int title, int message, final String... permissions) {
		final int requestCode = message;
		new AlertDialog.Builder(getContext(), title)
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
