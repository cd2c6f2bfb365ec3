package rtos.openrtos.viewer.example;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The example: does the host's part, what Eclipse and CDT do for the plug-in, and no more. It
 * creates the views that plugin.xml registers in one window, each with a stand-in view site,
 * starts a launch whose child is a GDBProcess on an ELF, gives the launch a stand-in debug target,
 * and fires the debugger's events through the real DebugPlugin, whose launch manager is a
 * stand-in that knows the example's debug targets.
 *
 * Usage: ViewerExample program.elf [next.elf ...]; Launch starts a session on the next ELF.
 */
public class ViewerExample {

	/**
	 * Unlike Runnable, run may throw a checked exception, so vLaunch (IOException) and vTerminate
	 * (DebugException) can serve as button actions.
	 */
	private interface Step {
		void run() throws Exception;
	}

	/**
	 * The debug targets of all launches, handed to the views by the stand-in launch manager.
	 */
	private static final List<IDebugTarget> xTargets = new CopyOnWriteArrayList<IDebugTarget>();

	private final String[] asPrograms;

	/**
	 * Grows by one per launch; the modulo in vLaunch cycles through asPrograms.
	 */
	private int iNextProgram = 0;

	private final List<ViewPart> xViews = new ArrayList<ViewPart>();

	private GDBProcess xProcess = null;

	private IDebugTarget xTarget = null;

	/**
	 * One flag for all targets: an earlier launch's target also answers isSuspended with the
	 * current value.
	 */
	private volatile boolean bSuspended = false;

	public ViewerExample(String... asElfs) {
		asPrograms = asElfs;
		// Only the first instance installs a plugin, so later instances share its manager and
		// xTargets, as does any plugin installed beforehand.
		if (DebugPlugin.getDefault() == null) {
			ILaunchManager xManager = xStandIn(ILaunchManager.class,
					(sMethod, aArgs) -> "getDebugTargets".equals(sMethod) ? xTargets.toArray(new IDebugTarget[0]) : null);
			// The anonymous plugin is not kept: DebugPlugin's constructor makes it the default
			// that getDefault returns.
			new DebugPlugin() {
				@Override
				public ILaunchManager getLaunchManager() {
					return xManager;
				}
			};
		}
	}

	public static void main(String[] asArgs) throws Exception {
		if (asArgs.length == 0) {
			System.err.println("Usage: ViewerExample program.elf [next.elf ...]");
			System.exit(2);
		}
		Display xDisplay = new Display();
		Shell xShell = new Shell(xDisplay);
		xShell.setText("RTOS Viewer example");
		xShell.setLayout(new GridLayout());
		ViewerExample xHost = new ViewerExample(asArgs);
		xHost.vCreateViews(xShell);
		Composite xButtons = new Composite(xShell, SWT.NONE);
		xButtons.setLayout(new RowLayout());
		vAddButton(xButtons, "Resume", xHost::vResume);
		vAddButton(xButtons, "Suspend", xHost::vSuspend);
		vAddButton(xButtons, "Terminate", xHost::vTerminate);
		vAddButton(xButtons, "Launch", xHost::vLaunch);
		xShell.addDisposeListener(e -> xHost.vDispose());
		xShell.setSize(1100, 650);
		xShell.open();
		// The first session starts once the window is open; each Launch click starts the next ELF.
		xHost.vLaunch();
		while (!xShell.isDisposed()) {
			if (!xDisplay.readAndDispatch()) {
				xDisplay.sleep();
			}
		}
		xDisplay.dispose();
		System.exit(0);
	}

	private static void vAddButton(Composite xParent, String sText, Step xStep) {
		Button xButton = new Button(xParent, SWT.PUSH);
		xButton.setText(sText);
		// A failing step only prints its stack trace, so the window stays open.
		xButton.addListener(SWT.Selection, e -> {
			try {
				xStep.run();
			} catch (Exception x) {
				x.printStackTrace();
			}
		});
	}

	/**
	 * Makes a stand-in of an Eclipse interface: a method answers what xAnswers gives for its name
	 * and arguments, and otherwise does nothing and answers null or false.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T xStandIn(Class<T> xType, BiFunction<String, Object[], Object> xAnswers) {
		return (T) Proxy.newProxyInstance(xType.getClassLoader(), new Class<?>[] { xType }, (xProxy, xMethod, aArgs) -> {
			// Object's methods are answered here: proxies compare by identity, with a matching
			// hash, and print as the interface name.
			switch (xMethod.getName()) {
			case "toString":
				return xType.getSimpleName();
			case "hashCode":
				return System.identityHashCode(xProxy);
			case "equals":
				return xProxy == aArgs[0];
			default:
				Object xAnswer = xAnswers.apply(xMethod.getName(), aArgs);
				// A proxy that answers null for a primitive return throws NullPointerException, so
				// boolean methods fall back to false; other primitive returns need an answer from
				// xAnswers.
				return xAnswer == null && xMethod.getReturnType() == boolean.class ? Boolean.FALSE : xAnswer;
			}
		});
	}

	/**
	 * Creates the views that plugin.xml registers, in its order, each in a group of the parent.
	 */
	public void vCreateViews(Composite xParent) throws Exception {
		// One site for all views, answering null or false to everything.
		IViewSite xSite = xStandIn(IViewSite.class, (sMethod, aArgs) -> null);
		// plugin.xml is read from the classpath root; if it is missing, parse gets a null stream
		// and throws IllegalArgumentException.
		NodeList xViewElements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(ViewerExample.class.getResourceAsStream("/plugin.xml")).getElementsByTagName("view");
		for (int i = 0; i < xViewElements.getLength(); i++) {
			Element xElement = (Element) xViewElements.item(i);
			Group xGroup = new Group(xParent, SWT.NONE);
			xGroup.setText(xElement.getAttribute("name"));
			xGroup.setLayout(new FillLayout());
			xGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// The class attribute must name a ViewPart on the classpath with a no-argument
			// constructor.
			ViewPart xView = (ViewPart) Class.forName(xElement.getAttribute("class")).getDeclaredConstructor().newInstance();
			// init comes before createPartControl, in the order the workbench uses.
			xView.init(xSite);
			xView.createPartControl(xGroup);
			// Kept so that vDispose can dispose each view.
			xViews.add(xView);
		}
	}

	/**
	 * Starts a session on the next program: gdb on its ELF, and a debug target that is created,
	 * runs and stops as at a breakpoint.
	 */
	public void vLaunch() throws IOException {
		// With two ELFs, the third launch reads the first one again.
		String sProgram = asPrograms[iNextProgram++ % asPrograms.length];
		// The RuntimeProcess constructor adds the GDBProcess through addProcess, so getChildren
		// gives the process first and then the target.
		List<Object> xChildren = new CopyOnWriteArrayList<Object>();
		ILaunch xLaunch = xStandIn(ILaunch.class, (sMethod, aArgs) -> {
			if ("addProcess".equals(sMethod)) {
				xChildren.add(aArgs[0]);
			}
			return "getChildren".equals(sMethod) ? xChildren.toArray() : null;
		});
		GDBProcess xGdb = new GDBProcess(xLaunch, sProgram);
		xProcess = xGdb;
		xTarget = xStandIn(IDebugTarget.class, (sMethod, aArgs) -> switch (sMethod) {
			case "isSuspended" -> bSuspended;
			case "isTerminated" -> xGdb.isTerminated();
			case "getLaunch" -> xLaunch;
			case "getName" -> sProgram;
			default -> null;
		});
		// The target is added after the process, so it is the second child.
		xChildren.add(xTarget);
		xTargets.add(xTarget);
		// CREATE, then RESUME, then SUSPEND: the views hear SUSPEND last and read the stopped
		// target.
		vFire(DebugEvent.CREATE);
		vResume();
		vSuspend();
	}

	public void vResume() {
		// The flag is set before the event is fired, so listeners that ask isSuspended see the new
		// state; vSuspend does the same.
		bSuspended = false;
		vFire(DebugEvent.RESUME);
	}

	public void vSuspend() {
		bSuspended = true;
		vFire(DebugEvent.SUSPEND);
	}

	/**
	 * Ends gdb; its process fires TERMINATE.
	 */
	public void vTerminate() throws DebugException {
		xProcess.terminate();
	}

	private void vFire(int iKind) {
		// Every event has the most recently launched target as its source.
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(xTarget, iKind) });
	}

	public void vDispose() {
		for (ViewPart xView : xViews) {
			xView.dispose();
		}
		try {
			if (xProcess != null) {
				vTerminate();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}
}
