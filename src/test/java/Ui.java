import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives Animator as a user does: commands and mouse events on the event thread, and modal
 * dialogs answered by pressing their buttons from the test thread.
 */
class Ui {

	/** Runs r on the event thread and waits for it. */
	static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sends a menu or toolbar command and waits for it. */
	static void act(Animator a, String command) {
		edt(() -> a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** Sends a command that opens a modal dialog, without waiting for it. */
	static void later(Animator a, String command) {
		SwingUtilities.invokeLater(() -> a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, command)));
	}

	static void mouse(Component c, int id, int x, int y, int button) {
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, button)));
	}

	/** A click: press and release, as on a thumbnail. */
	static void click(Component c, int x, int y, int button) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, button);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, button);
	}

	static void until(BooleanSupplier done, String what) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.onSpinWait();
		}
	}

	/** The showing window of that type, once it is there (one being built may already say it shows). */
	static <T extends Window> T dialog(Class<T> type) {
		Object[] found = new Object[1];
		until(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isDisplayable() && w.isShowing())
					found[0] = w;
			return found[0] != null;
		}, type.getSimpleName());
		return type.cast(found[0]);
	}

	/** The first component of that type in c, with that text where the type is a button. */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || ((AbstractButton) k).getText().equals(text)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Presses the button, then waits for what the closed dialog's caller goes on to do. */
	static void press(Container dialog, String text) {
		AbstractButton b = find(dialog, AbstractButton.class, text);
		edt(b::doClick);
		edt(() -> { });
	}

	/** Waits for every running thread of that type to end. */
	static void join(Class<? extends Thread> type) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(t)) {
				t.join(10000);
				if (t.isAlive())
					throw new AssertionError(type.getSimpleName() + " still running");
			}
		}
	}
}
