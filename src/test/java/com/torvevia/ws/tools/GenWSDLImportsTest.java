/*
 * Tests GenWSDLImports by building small WSDL and XSD files in a JUnit temporary folder, running
 * the tool, and comparing the resulting WSDL text exactly. The helpers wsdl, imp and xsd build
 * both inputs and expected outputs, so a run that adds one import should equal wsdl called with
 * one more imp argument. Most tests call main in the same JVM. Tests that depend on the working
 * directory or the exit code use runJava, which starts a separate JVM from target/classes, so
 * compiled classes must already exist there.
 */
package com.torvevia.ws.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenWSDLImportsTest {

    /**
     * Gives each test a fresh folder that is deleted afterwards, so the fixture files of one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each argument becomes one xsd:import line, kept in argument order. With no arguments the
     * schema holds no import, which errorsStopTheRun uses to trigger the missing-import error.
     */
    private static String wsdl(String... imports) {
        StringBuilder sb = new StringBuilder("<definitions>\n  <xsd:schema>\n");
        for (String imp : imports) {
            sb.append("    <xsd:import ").append(imp).append("/>\n");
        }
        return sb.append("  </xsd:schema>\n</definitions>\n").toString();
    }

    /**
     * Builds the attribute text of an import, e.g. imp("urn:other", "other.xsd") gives
     * namespace="urn:other" schemaLocation="other.xsd".
     */
    private static String imp(String namespace, String location) {
        return "namespace=\"" + namespace + "\" schemaLocation=\"" + location + "\"";
    }

    /**
     * The schema carries only a targetNamespace, which is what the tool reads from each XSD.
     */
    private static String xsd(String namespace) {
        return "<xs:schema targetNamespace=\"" + namespace + "\">\n</xs:schema>\n";
    }

    private File write(File file, String text) throws IOException {
        // Creates parent folders such as in/ or schemas/ first, so nested fixture paths can be
        // written in one call.
        file.getParentFile().mkdirs();
        Writer writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
        return file;
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so next returns the whole stream;
        // an empty stream returns "" through hasNext.
        Scanner scanner = new Scanner(in).useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }

    private static String read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    /** Runs the program as a child process in dir, since main may exit and paths depend on it. */
    static String runJava(File dir, int exitCode, String... args) throws Exception {
        // Four fixed slots come before the program arguments: the java executable, -cp, the
        // classpath and the main class name.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        // Resolved against the test's working directory and made absolute, because the child
        // process runs in dir instead.
        cmd[2] = new File("target/classes").getAbsolutePath();
        cmd[3] = GenWSDLImports.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merging stderr into stdout puts usage text and error output in one stream. That stream
        // is read to the end before waitFor, so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = read(process.getInputStream());
        // The captured output is the assertion message, so a wrong exit code shows what the
        // program printed.
        assertEquals(out, exitCode, process.waitFor());
        return out;
    }

    @Test
    public void oneArgumentRewritesWsdlInPlaceFromXsdsBesideIt() throws Exception {
        File dir = tmp.newFolder("svc");
        File src = write(new File(dir, "svc.wsdl"), wsdl(imp("urn:other", "other.xsd")));
        write(new File(dir, "a.xsd"), xsd("http://enterprise.torvevia.com/a"));

        // With one argument the tool takes XSDs from the WSDL's own folder and rewrites that WSDL.
        GenWSDLImports.main(new String[] {src.getPath()});

        assertEquals(wsdl(imp("urn:other", "other.xsd"),
            imp("http://enterprise.torvevia.com/a", "a.xsd")), read(src));
    }

    @Test
    public void threeArgumentsWriteNewWsdlRelativeToItsFolder() throws Exception {
        File root = tmp.getRoot();
        File src = write(new File(root, "in/svc.wsdl"), wsdl(imp("urn:other", "other.xsd")));
        write(new File(root, "schemas/a.xsd"), xsd("http://enterprise.torvevia.com/a"));

        // Target and expected schemaLocation: beside the XSD folder, above it, and below it.
        String[][] cases = {{"out/svc.wsdl", "../schemas/a.xsd"}, {"svc.wsdl", "schemas/a.xsd"},
            {"schemas/out/svc.wsdl", "../a.xsd"}, {"schemas/gen/deep/svc.wsdl", "../../a.xsd"}};
        // The same src serves every case because the three-argument form leaves it unchanged. The
        // location is relative from the target's folder, e.g. schemas/gen/deep/svc.wsdl is two
        // levels below schemas, giving ../../a.xsd.
        for (String[] c : cases) {
            File targ = new File(root, c[0]);
            targ.getParentFile().mkdirs();
            GenWSDLImports.main(new String[] {src.getPath(), new File(root, "schemas").getPath(),
                targ.getPath()});
            assertEquals(c[0], wsdl(imp("urn:other", "other.xsd"),
                imp("http://enterprise.torvevia.com/a", c[1])), read(targ));
        }
        // Confirms that writing to a separate target never touched the source WSDL.
        assertEquals(wsdl(imp("urn:other", "other.xsd")), read(src));
    }

    @Test
    public void bareAndRelativePathsResolveAgainstWorkingDirectory() throws Exception {
        File root = tmp.getRoot();
        File one = write(new File(root, "one/svc.wsdl"), wsdl(imp("urn:other", "other.xsd")));
        write(new File(root, "one/a.xsd"), xsd("http://enterprise.torvevia.com/a"));
        write(new File(root, "in/svc.wsdl"), wsdl(imp("urn:other", "other.xsd")));
        write(new File(root, "schemas/a.xsd"), xsd("http://enterprise.torvevia.com/a"));
        new File(root, "out").mkdir();

        // Runs in one/ with a bare file name, so the XSD folder is one/ and the location is just
        // a.xsd.
        runJava(one.getParentFile(), 0, "svc.wsdl");
        runJava(root, 0, "in/svc.wsdl", "schemas", "out.wsdl");
        // out.wsdl sits beside schemas, giving schemas/a.xsd, while out/svc.wsdl sits one level
        // down, giving ../schemas/a.xsd.
        runJava(root, 0, "in/svc.wsdl", "schemas", "out/svc.wsdl");

        assertEquals(wsdl(imp("urn:other", "other.xsd"),
            imp("http://enterprise.torvevia.com/a", "a.xsd")), read(one));
        assertEquals(wsdl(imp("urn:other", "other.xsd"),
            imp("http://enterprise.torvevia.com/a", "schemas/a.xsd")), read(new File(root, "out.wsdl")));
        assertEquals(wsdl(imp("urn:other", "other.xsd"),
            imp("http://enterprise.torvevia.com/a", "../schemas/a.xsd")),
            read(new File(root, "out/svc.wsdl")));
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndExits1() throws Exception {
        // Two arguments is neither of the accepted counts, one or three, so the child prints usage
        // and exits with 1.
        assertTrue(runJava(tmp.getRoot(), 1, "a", "b").startsWith("Usage: java -jar genWSDLImports.jar"));
    }

    @Test
    public void importBlockKeepsExistingAndAddsOnlyMissingPluginNamespaces() throws Exception {
        File dir = tmp.newFolder("svc");
        write(new File(dir, "kept.xsd"), xsd("http://enterprise.torvevia.com/kept"));
        write(new File(dir, "new.xsd"), xsd("http://enterprise.torvevia.com/new"));
        write(new File(dir, "foreign.xsd"), xsd("http://example.com/foreign"));
        File src = write(new File(dir, "svc.wsdl"), wsdl(
            imp("http://enterprise.torvevia.com/kept", "kept.xsd"),
            imp("http://example.com/other", "other.xsd"),
            imp("http://enterprise.torvevia.com/gone", "gone.xsd")));

        GenWSDLImports.main(new String[] {src.getPath()});

        // foreign.xsd is not a plugin namespace, kept.xsd is imported already and gone.xsd is
        // missing, so only new.xsd is added after the lines that stay.
        assertEquals(wsdl(
            imp("http://enterprise.torvevia.com/kept", "kept.xsd"),
            imp("http://example.com/other", "other.xsd"),
            imp("http://enterprise.torvevia.com/new", "new.xsd")), read(src));
    }

    /**
     * Only an Error is caught, and its message must match exactly. Other exceptions propagate, and
     * a normal return fails the test.
     */
    private static void assertFails(String message, String... args) throws Exception {
        try {
            GenWSDLImports.main(args);
        } catch (Error e) {
            assertEquals(message, e.getMessage());
            return;
        }
        fail("expected: " + message);
    }

    @Test
    public void errorsStopTheRun() throws Exception {
        File dir = tmp.newFolder("svc");
        // An empty schema block has no import element to extend.
        File src = write(new File(dir, "svc.wsdl"), wsdl());
        assertFails("Unable to find XSD import elements in WSDL.", src.getPath());

        write(new File(dir, "svc.wsdl"), wsdl(imp("urn:other", "other.xsd")));
        // A schema without targetNamespace stops the run, and the message names the XSD path.
        File noNs = write(new File(dir, "none.xsd"), "<xs:schema>\n</xs:schema>\n");
        assertFails("Could not find target namespace for the XSD '" + noNs.getPath() + "'.",
            src.getPath());

        // The XSD folder given in the three-argument form does not exist, so listing it fails.
        File missing = new File(dir, "missing");
        assertFails("Unable to list directory '" + missing.getPath() + "'", src.getPath(),
            missing.getPath(), new File(dir, "out.wsdl").getPath());
    }
}
