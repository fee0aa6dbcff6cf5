package app.display;

import com.alvifen.source.FragmentDialogUpgrade;

public final class TaskRunnable implements Runnable {
    public final int taskType;
    public final Object payload;

    public TaskRunnable(int taskType, Object payload) {
        this.taskType = taskType;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Type 0 expects a FragmentDialogUpgrade payload and any other type a
        // ServiceStateListener. A mismatched payload throws ClassCastException.
        switch (taskType) {
            case 0:
                ((FragmentDialogUpgrade) payload).dismiss();
                return;

            default: {
                ((ServiceStateListener) payload).service.hideOverlay();
                return;
            }
        }
    }
}
