/*
 * Click listener tied to a SourceActivity. Every which value, listed or not, ends in the same
 * SourceActivity.dispatchClick call with the clicked view, so the value stored at construction
 * does not change what a click does.
 */
package app.display;

import android.view.View;

import com.alvifen.source.SourceActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final SourceActivity activity;

    public final int which;

    public ViewClickListener(SourceActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {

        switch (this.which) {
            case 0:
                SourceActivity.dispatchClick(this.activity, view);
                break;
            case 1:
                SourceActivity.dispatchClick(this.activity, view);
                break;
            case 2:
                SourceActivity.dispatchClick(this.activity, view);
                break;
            case 3:
                SourceActivity.dispatchClick(this.activity, view);
                break;
            default:
                SourceActivity.dispatchClick(this.activity, view);
        }
    }
}
