/*
 * Starts the client in this JVM on a daemon thread and drives it as a user would: widgets are
 * found by type, text or predicate, clicks are queued on the event thread, and every read goes
 * through onEdt, so the test thread never touches Swing directly. waitFor polls a condition on the
 * event thread every tenth of a second until a deadline and fails with a description; button and
 * window build on it. The nested Server class writes accounts and preferences into a fresh data
 * home, picks a free port, launches server.Main in a child JVM and waits until it accepts
 * connections.
 */
package ui.gui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import data.PreferencesConstants;

/**
 * Drives the GUI client in this JVM as a user does: ui.gui.Main starts it (under Xvfb in CI),
 * windows, menu items and buttons are found by their text, and clicks happen on the event thread.
 * Each test class runs in its own JVM, so one client per class.
 */
public class GuiTestSupport {

	/**
	 * Default timeout for waits, in milliseconds.
	 */
	public static final long WAIT = 30000;

	/** Starts the client with a fresh data home under userHome and waits for its window. */
	public static PipelineFrame start(File userHome, String... args) {
		// Set before Main runs, so the client's data home is this directory; the property stays
		// set for the whole JVM.
		System.setProperty("user.home", userHome.getPath());
		// Main runs on its own thread so that start returns while the client runs; the thread is a
		// daemon, so it does not keep the JVM alive.
		Thread t = new Thread(() -> Main.main(args), "gui-main");
		t.setDaemon(true);
		t.start();
		waitFor("the main window", () -> PipelineFrame.getPipelineFrame() != null
				&& PipelineFrame.getPipelineFrame().isShowing(), WAIT);
		return PipelineFrame.getPipelineFrame();
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition runs on the event thread, so it may read Swing state directly. With millis
		// 30000 it is checked at most about 300 times before failing.
		while (!onEdt(condition::getAsBoolean)) {
			// The deadline is checked only after a failed evaluation, so a condition that holds on
			// the last try still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(100);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the sleep simply ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the code on the event thread and returns its result. */
	public static <T> T onEdt(Callable<T> code) {
		// On the event thread the code runs directly, since invokeAndWait throws when called from
		// that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return code.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// The result and any exception cross back from the event thread through these holders.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(code.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
		} catch (Exception e) {
			// An Error thrown by the code, such as a failed assertion, reaches this point wrapped
			// by invokeAndWait.
			throw new RuntimeException(e);
		}
		if (error.get() != null) {
			// Exceptions from the code are rethrown unchecked, so the callers' lambdas need no
			// throws clause.
			throw new RuntimeException(error.get());
		}
		return result.get();
	}

	public static void onEdt(Runnable code) {
		// Wraps a Runnable that has no result; the null it returns is discarded.
		onEdt(() -> {
			code.run();
			return null;
		});
	}

	/**
	 * Clicks a button or menu item. The click is queued, not waited for, since it may open a modal
	 * dialog.
	 */
	public static void click(AbstractButton button) {
		// A click on a disabled button would do nothing, so the test fails at once instead.
		assertTrue("enabled: " + button.getText(), onEdt(button::isEnabled));
		// invokeLater returns immediately; a later onEdt call runs only after the click has been
		// handled.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The menu item of the frame's menu bar on this path of texts, e.g. "Edit", "Paste". */
	public static JMenuItem menuItem(PipelineFrame frame, String... path) {
		return onEdt(() -> {
			MenuElement current = frame.getJMenuBar();
			JMenuItem found = null;
			for (String text : path) {
				// Reset at each level, so a match from the previous level is not taken for this
				// one.
				found = null;
				// A JMenu's items live in its popup menu; the menu bar's sub-elements are its
				// menus.
				MenuElement[] items = current instanceof JMenu ? ((JMenu) current).getPopupMenu().getSubElements()
						: current.getSubElements();
				for (MenuElement e : items) {
					// There is no break, so with duplicate texts the last item wins.
					if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
						found = (JMenuItem) e;
					}
				}
				if (found == null) {
					throw new AssertionError("no menu item " + text + " on the path " + String.join(" > ", path));
				}
				current = found;
			}
			return found;
		});
	}

	/** The first component of this type under root (depth first) that matches. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		return onEdt(() -> findIn(root, type, match));
	}

	/**
	 * Must run on the event thread; button calls it directly because waitFor already runs its
	 * condition there.
	 */
	private static <T extends Component> T findIn(Container root, Class<T> type, Predicate<T> match) {
		for (Component c : root.getComponents()) {
			// A matching component is returned before its children are searched, so the outermost
			// match wins.
			if (type.isInstance(c) && match.test(type.cast(c))) {
				return type.cast(c);
			}
			// A JMenu's popup menu is not among its child components, so its items are searched
			// separately.
			if (c instanceof JMenu) {
				T t = findIn(((JMenu) c).getPopupMenu(), type, match);
				if (t != null) {
					return t;
				}
			}
			if (c instanceof Container) {
				T t = findIn((Container) c, type, match);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The button with this text under root, waiting for it to appear. */
	public static AbstractButton button(Container root, String text) {
		AtomicReference<AbstractButton> b = new AtomicReference<>();
		waitFor("button " + text, () -> {
			b.set(findIn(root, AbstractButton.class, x -> text.equals(x.getText())));
			return b.get() != null;
		}, WAIT);
		return b.get();
	}

	/** Waits for a showing window that matches, e.g. a dialog by its title. */
	public static Window window(Predicate<Window> match) {
		AtomicReference<Window> w = new AtomicReference<>();
		waitFor("a window", () -> {
			for (Window x : Window.getWindows()) {
				// Only showing windows count, which skips hidden windows still listed by
				// getWindows.
				if (x.isShowing() && match.test(x)) {
					w.set(x);
					return true;
				}
			}
			return false;
		}, WAIT);
		return w.get();
	}

	public static Window dialog(String title) {
		return window(w -> w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle()));
	}

	/** Saves what the screen shows, for a look when a test fails. */
	public static void screenshot(File png) {
		try {
			java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
			javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(screen), "png", png);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A server process started as the README does, on a free port, with these accounts and admins. */
	public static class Server {
		/**
		 * Found by binding port 0 once; it also names the server's data home directory.
		 */
		public final int port;
		public final File userHome;
		public final File home;
		public Process process;

		public Server(String accounts, String admins) throws Exception {
			this(accounts, admins, new String[0]);
		}

		/** Also writes files under the server's data home before it starts: path, content, path, ... */
		public Server(String accounts, String admins, String... files) throws Exception {
			userHome = Files.createTempDirectory("gui-server-home").toFile();
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			// The data home is .pipeline/<port> under the user home that the child process gets as
			// user.home.
			home = new File(userHome, ".pipeline" + File.separator + port);
			home.mkdirs();
			Files.write(new File(home, "accounts.properties").toPath(), accounts.getBytes("UTF-8"));
			// Path and content pairs; an odd trailing path is ignored.
			for (int i = 0; i + 1 < files.length; i += 2) {
				File f = new File(home, files[i]);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), files[i + 1].getBytes("UTF-8"));
			}
			Properties prefs = new Properties();
			prefs.setProperty(PreferencesConstants.KEY_ServerAdmins, admins);
			prefs.setProperty(PreferencesConstants.KEY_Hostname, "127.0.0.1");
			prefs.setProperty(PreferencesConstants.KEY_TempFileLocation, new File(home, "cache").getPath());
			try (OutputStream out = new FileOutputStream(new File(home, "preferences.xml"))) {
				prefs.storeToXML(out, null);
			}
			launch();
		}

		private void launch() throws Exception {
			// Same Java and class path as the tests, so the server runs the code under test.
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Duser.home=" + userHome, "-Dpipeline.serverPort=" + port, "-cp",
					System.getProperty("java.class.path"), "server.Main");
			pb.redirectErrorStream(true);
			// Output is appended, so after a restart the log of the earlier process stays in the
			// same file.
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(userHome, "server.out")));
			process = pb.start();
			long end = System.currentTimeMillis() + WAIT;
			while (!listening()) {
				// Fails if the deadline passes or the process exits before listening; checks every
				// 200 ms.
				assertTrue("the server does not listen on " + port, System.currentTimeMillis() < end && process.isAlive());
				sleep(200);
			}
		}

		private boolean listening() {
			// Any successful connection counts as listening; the socket is closed at once.
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public void stop() {
			// Forced kill; this does not wait for the process to exit.
			process.destroyForcibly();
		}

		/** Kills the server as `kill` does and starts it again on its port and data home. */
		public void restart() throws Exception {
			// destroy requests a normal termination, and waitFor blocks until the process has
			// exited, so the old server is gone before launch starts a new one on the same port.
			process.destroy();
			process.waitFor();
			launch();
		}
	}
}
