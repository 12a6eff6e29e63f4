/*
 * Runs CommandUpdate, ParseXML and a Swing-driven UpdateAccount each in a fresh JVM, and checks
 * the username and password they leave in a per-test copy of tomcat/conf/server.xml. One H2 TCP
 * server is created for the whole class, and its URL is written into each copy, so a tool's login
 * check really connects. Results are read back by parsing the Resource element and decrypting its
 * attributes with the same cipher the tools use.
 */
package com.sap.businessone.sld.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sap.businessone.sld.cipher.dpapi.JdpaCipherImpl;

/**
 * The account tools, each run as its own program on a temporary Tomcat base whose lib/ comes
 * first on the class path (ParseXML's rule for finding conf/server.xml), against an H2 TCP server
 * on 127.0.0.1 that stands in for SQL Server.
 */
class SldAccountToolsTest {

    static {
        // Set in the static initializer so it is in place before the TCP server is created.
        System.setProperty("h2.bindAddress", "127.0.0.1");
    }

    private static Server h2;
    private static String url;

    @TempDir
    Path base;

    private final JdpaCipherImpl cipher = JdpaCipherImpl.getInstance();

    @BeforeAll
    static void startDatabase(@TempDir Path data) throws Exception {
        // Opening the embedded database once creates the sld file with user sld and password
        // secret, the credentials CommandUpdate accepts below; the TCP server then serves that
        // same file.
        DriverManager.getConnection("jdbc:h2:" + data.resolve("sld"), "sld", "secret").close();
        // Port 0 lets the server pick a free port, which getPort then reports for the URL.
        h2 = Server.createTcpServer("-tcpPort", "0", "-baseDir", data.toString()).start();
        // The ./sld path is resolved against -baseDir, so it names the file created above.
        url = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/./sld";
    }

    @AfterAll
    static void stopDatabase() {
        h2.stop();
    }

    @BeforeEach
    void tomcatBase() throws Exception {
        Files.createDirectories(base.resolve("lib"));
        Files.createDirectories(base.resolve("conf"));
        String xml = Files.readString(Path.of("tomcat/conf/server.xml"));
        // Only the first url attribute is replaced, so the sld Resource's url must come first in
        // the repo copy; the tests also rely on that copy having empty username and password
        // attributes.
        Files.writeString(base.resolve("conf/server.xml"), xml.replaceFirst("url=\"[^\"]*\"", "url=\"" + url + "\""));
    }

    @Test
    void commandUpdateWritesCipherTextOfAWorkingLogin() throws Exception {
        assertEquals("Update account successfully, please restart SLD service.",
                run(CommandUpdate.class, "-u", "sld", "-p", "secret"));
        String[] account = account();
        assertEquals("sld", cipher.decrypt(account[0]));
        assertEquals("secret", cipher.decrypt(account[1]));
        // Neither stored attribute may contain the plain password; decrypting to it is not enough.
        assertEquals(-1, String.join(" ", account).indexOf("secret"));
    }

    @Test
    void commandUpdateRefusesAWrongLoginUnlessForced() throws Exception {
        assertEquals("Invaild username and password, can not connect to database.",
                run(CommandUpdate.class, "-u", "sld", "-p", "wrong"));
        assertArrayEquals(new String[] {"", ""}, account());

        // With -f the failed connection check is overridden and the wrong password is stored
        // anyway.
        assertEquals("Force update account successfully, please restart SLD service.",
                run(CommandUpdate.class, "-u", "sld", "-p", "wrong", "-f"));
        assertEquals("wrong", cipher.decrypt(account()[1]));
    }

    @Test
    void parseXmlRestoresThePlainTextForInstall() throws Exception {
        Path xml = base.resolve("conf/server.xml");
        Files.writeString(xml, Files.readString(xml).replace("username=\"\" password=\"\"",
                "username=\"" + cipher.encrypt("sld") + "\" password=\"" + cipher.encrypt("secret") + "\""));
        // ParseXML prints nothing on success and rewrites the encrypted attributes to plain text
        // in place.
        assertEquals("", run(ParseXML.class));
        assertArrayEquals(new String[] {"sld", "secret"}, account());
    }

    @Test
    void updateAccountWindowUpdatesAfterYes() throws Exception {
        // The Swing window needs a display, so the test is skipped on a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (CI runs the build under xvfb-run)");
        // Clicker prints each dialog's message followed by |, here the confirmation and then the
        // success notice.
        assertEquals("confirm update|update account successful,please restart SLD service|",
                run(Clicker.class, "sld", "secret"));
        assertEquals("secret", cipher.decrypt(account()[1]));
    }

    /** username and password of the sld Resource in the base's conf/server.xml */
    private String[] account() throws Exception {
        // Only the first Resource element is read, and the assertion checks that it is the one
        // named sld.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(base.resolve("conf/server.xml").toFile()).getElementsByTagName("Resource");
        Element sld = (Element) list.item(0);
        assertEquals("sld", sld.getAttribute("name"));
        return new String[] {sld.getAttribute("username"), sld.getAttribute("password")};
    }

    /** runs main as the README does: java -cp "<base>/lib/:<classes and libraries>" main args */
    private String run(Class<?> main, String... args) throws Exception {
        // The child runs on this JVM's own java binary, with the base's lib/ directory, given a
        // trailing separator, placed ahead of the test's class path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", base.resolve("lib") + File.separator + File.pathSeparator + System.getProperty("java.class.path"),
                main.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, so a stack trace shows up in the returned text that the
        // assertions compare.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe;
        // readAllBytes returns once the child closes its output.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if the child has not exited within 60 seconds; the exit code itself is not
        // checked, only the printed text.
        assertEquals(true, process.waitFor(60, TimeUnit.SECONDS));
        return out.trim();
    }

    /**
     * Opens UpdateAccount, types username, password and confirm, clicks update, answers each
     * dialog with Yes/OK and prints the dialogs' messages.
     */
    public static class Clicker {
        public static void main(String[] args) throws Exception {
            // A one-element array lets the lambda hand the window built on the event thread back
            // to main.
            UpdateAccount[] window = new UpdateAccount[1];
            SwingUtilities.invokeAndWait(() -> window[0] = new UpdateAccount());
            JButton button = (JButton) field(window[0], "button");
            SwingUtilities.invokeAndWait(() -> {
                ((JTextComponent) field(window[0], "usernameTextField")).setText(args[0]);
                ((JTextComponent) field(window[0], "passwordTextField")).setText(args[1]);
                ((JTextComponent) field(window[0], "confirmTextField")).setText(args[1]);
            });
            // invokeLater rather than invokeAndWait, because the click opens modal dialogs that
            // would block the call until answered, and main must stay free to find and answer
            // them.
            SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false)));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                JOptionPane pane = showingDialog();
                out.append(pane.getMessage()).append('|');
                // Setting the pane's value closes its dialog; YES_OPTION and OK_OPTION are both 0,
                // so this answers both the confirm and the message dialog.
                SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
            }
            System.out.println(out);
            // exit ends the JVM even though the UpdateAccount window is still open and keeps the
            // event thread alive.
            System.exit(0);
        }

        private static JOptionPane showingDialog() throws InterruptedException {
            // Polls up to 300 times at 50 ms intervals, about 15 seconds, for the first showing
            // dialog.
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        // The first component of the dialog's content pane is cast to JOptionPane;
                        // any other kind of dialog fails here with ClassCastException.
                        return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    }
                }
                Thread.sleep(50);
            }
            throw new IllegalStateException("no dialog");
        }

        private static Object field(Object owner, String name) {
            try {
                // getDeclaredField searches only the object's own class, so the field must be
                // declared in UpdateAccount itself, whether private or not.
                Field f = owner.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
