/*
 * Stand-in for the applet host (a browser or appletviewer), which Java 17 does not have. It does
 * the host's part and no more: creates Tinyserver, hands it a code base (first argument, by
 * default http://127.0.0.1/), puts it in a frame, calls init, shows it and calls start; closing
 * the window calls stop and ends the program.
 * Start: java -cp target/classes stubs/AppletHost.java [code-base-url]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost implements AppletStub {
	final URL codeBase;

	public AppletHost(URL codeBase) {
		this.codeBase = codeBase;
	}

	public static void main(String[] args) throws Exception {
		Tinyserver applet = new Tinyserver();
		applet.setStub(new AppletHost(new URL(args.length > 0 ? args[0] : "http://127.0.0.1/")));
		JFrame frame = new JFrame("Tinyserver");
		frame.add(applet);
		frame.setSize(560, 480);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }
}
