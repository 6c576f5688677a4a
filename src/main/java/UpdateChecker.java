/*
 * Runs one update check off the UI thread and shows its result as a form that Currex handles in
 * screen state 1. Checks run one after another through the updateChecking flag on the MIDlet's
 * monitor, and the thread returns at several points once the MIDlet has been destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

final class UpdateChecker extends Thread {
    private final Currex owner;

    UpdateChecker(final Currex owner) {
        this.owner = owner;
    }

    public final void run() {
        boolean ugot;
        String relbody;

        synchronized(Currex.getSelf(owner)) {
            // Waits once for a running check to finish; its notify, or destroyApp's notifyAll,
            // wakes this thread.
            if (Currex.isUpdateChecking(owner)) {
                try {
                    Currex.getSelf(owner).wait();
                } catch (Exception e) {
                }
            }
            Currex.setUpdateChecking(owner, true);
        }

        if (Currex.isDestroyed(owner)) return;

        try { sleep(100); } catch (Exception ie) {};

        if (Currex.isDestroyed(owner)) return;
        // True means a newer version is offered, which adds the Update command below.
        ugot = Currex.getUpdater(owner).checkUpdate();

        if (Currex.isDestroyed(owner)) return;

        if (ugot) {
            Currex.setSelectCommand(owner, new Command("Update", Command.OK, 1));
            Currex.setBackCommand(owner, new Command("Cancel", Command.BACK, 2));
        } else {
            Currex.setBackCommand(owner, new Command("Ok", Command.BACK, 1));
        }
        Currex.setCurrentForm(owner, new Form("Update"));
        if (!ugot) {
            // After a negative check, a null body is reported as a failure and any other body as
            // up to date.
            Currex.getCurrentForm(owner).append(Currex.getUpdater(owner).getBody() == null ? "Update check failed!" : "You're up to date!");
        } else {
            Currex.getCurrentForm(owner).append(new String(
                "New version v" + Currex.getUpdater(owner).getStatus() + " is available. Do you want to upgrade now?" +
                "\n"
            ));
            relbody = Currex.getUpdater(owner).getBody();
            if (relbody != null) {
                Currex.getCurrentForm(owner).append(new String(
                    "\nRelease notes:\n" + relbody
                ));
            }
        }
        Currex.getCurrentForm(owner).setCommandListener(Currex.getSelf(owner));
        // State 1 makes commandAction treat Update as a request for the note URL and any other
        // command as a return to the main screen.
        Currex.setScreenState(owner, 1);
        if (ugot) {
            Currex.getCurrentForm(owner).addCommand(Currex.getSelectCommand(owner));
        }
        Currex.getCurrentForm(owner).addCommand(Currex.getBackCommand(owner));

        if (Currex.isDestroyed(owner)) return;

        // Clears the flag and wakes one waiting checker before the form is shown.
        synchronized(Currex.getSelf(owner)) {
            Currex.setUpdateChecking(owner, false);
            Currex.getSelf(owner).notify();
        }

        Currex.setScreenState(owner, 1);
        Currex.getDisplay(owner).setCurrent(Currex.getCurrentForm(owner));
    }

}
