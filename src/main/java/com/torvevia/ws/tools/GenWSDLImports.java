/*
 * Updates a WSDL's schema imports to match the XSD files in a directory. main takes the source,
 * schema directory and target from the arguments and calls writeWSDL. writeWSDL maps each XSD with
 * a plugin namespace to its file name, then copies the WSDL up to its first block of consecutive
 * one-line import elements. In that block it keeps every import except plugin imports whose file
 * is missing, and strikes each kept plugin namespace from the map. It writes new imports for the
 * namespaces left, reusing the first import's text around the attributes, then copies the rest of
 * the WSDL.
 */
package com.torvevia.ws.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenWSDLImports {

    private static Pattern NS_PATTERN = Pattern.compile("targetNamespace=\"([^\"]*)\"");
    /**
     * The whole line must match, so an import is only found when it sits on one line with
     * namespace before schemaLocation, each preceded by a single space.
     */
    private static Pattern IMPORT_PATTERN = Pattern.compile("^(.*):import namespace=\"([^\"]*)\" schemaLocation=\"([^\"]*)\"(.*)$");

    public static void main(String[] args) throws Exception {
        String wsdlSrc;
        String wsdlTarg;
        String xsdDir;

        if (args.length == 1) {
            // With one argument the WSDL is rewritten in place, and the XSDs are looked up in the
            // WSDL's own directory.
            wsdlSrc = wsdlTarg = args[0];
            // getAbsoluteFile is needed because getParent of a bare file name returns null.
            xsdDir = new File(wsdlSrc).getAbsoluteFile().getParent();
        } else if (args.length == 3) {
            wsdlSrc = args[0];
            xsdDir = args[1];
            wsdlTarg = args[2];
        } else {
            System.err.println("Usage: java -jar genWSDLImports.jar <wsdlSrc> [<xsdDir> <wsdlTarg>]");
            System.exit(1);
            return;
        }

        writeWSDL(wsdlSrc, xsdDir, wsdlTarg);
    }

    private static boolean isPluginNamespace(String namespace) {
        return namespace.startsWith("http://enterprise.torvevia.com");
    }

    /**
     * Returns the value of the first targetNamespace attribute found, scanning line by line, and
     * throws an Error if the file has none.
     */
    private static String getNamespace(String xsdName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(xsdName));

        try {
            String line;
            Matcher matcher;

            while ((line = reader.readLine()) != null) {
                matcher = NS_PATTERN.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        } finally {
            reader.close();
        }

        throw new Error("Could not find target namespace for the XSD '" + xsdName + "'.");
    }

    private static Map<String, String> getNamespaces(String dirName) throws IOException {
        File dir = new File(dirName);
        String[] fileNames = dir.list();
        if (fileNames == null) {
            throw new Error("Unable to list directory '" + dirName + "'");
        }

        // If two XSDs declare the same namespace, the one listed later replaces the earlier entry,
        // and the listing order is not defined.
        Map<String, String> namespaces = new HashMap<String, String>(fileNames.length);

        String fileName;
        File file;
        String namespace;

        for (int i=0; i<fileNames.length; i++) {
            fileName = fileNames[i];
            file = new File(dir, fileName);
            if (!fileName.endsWith(".xsd") || !file.isFile()) {
                continue;
            }

            namespace = getNamespace(file.getAbsolutePath());
            if (isPluginNamespace(namespace)) {
                namespaces.put(namespace, fileName);
            }
        }

        return namespaces;
    }

    /**
     * Relative path from home to path, built from canonical path parts. For example, path /a/b/xsd
     * and home /a/c split into ["", a, b, xsd] and ["", a, c]. These share 2 parts, so the result
     * is one "../" followed by "b/xsd", giving ../b/xsd.
     */
    private static String relativize(String pathStr, String homeStr) throws IOException {
        File path = new File(pathStr);
        File home = new File(homeStr);

        // A non-directory home gives null, and the caller then writes bare file names. Relative
        // inputs are resolved against the working directory by getCanonicalPath.
        if (!home.isDirectory()) {
            return null;
        }

        String cPath = path.getCanonicalPath();
        String cHome = home.getCanonicalPath();
        if (cPath.equals(cHome)) {
            return "";
        }

        String[] pathParts = cPath.split("\\" + File.separatorChar);
        String[] homeParts = cHome.split("\\" + File.separatorChar);
        int minLen = Math.min(pathParts.length, homeParts.length);
        int commonParts = 0;
        for (int i=0; i<minLen; i++) {
            if (pathParts[i].equals(homeParts[i])) {
                commonParts++;
            } else {
                break;
            }
        }

        // On Unix-style absolute paths the empty leading part always matches, so this only happens
        // when the first parts differ, such as different drive roots.
        if (commonParts == 0) {
            return null;
        }

        StringBuilder rel = new StringBuilder();

        for (int i=0; i<homeParts.length - commonParts; i++) {
            rel.append("..").append(File.separatorChar);
        }

        // Only the parts that are not shared are appended: when path is an ancestor of home, that
        // is none of them.
        for (int i=commonParts; i<pathParts.length; i++) {
            rel.append(pathParts[i]).append(File.separatorChar);
        }

        // The paths differ, so rel is not empty; its trailing separator is dropped.
        return rel.substring(0, rel.length() - 1);
    }

    private static void writeWSDL(String src, String xsdDir, String target) throws IOException {
        Map<String, String> namespaces = getNamespaces(xsdDir);
        String targetDir = new File(target).getAbsoluteFile().getParent();
        // A null or empty result makes the added imports use bare file names.
        String relXSDDir = relativize(xsdDir, targetDir);

        // Store the contents of the WSDL in memory as we modify it

        ArrayList<String> srcLines = new ArrayList<String>();
        String line;

        // The whole WSDL is read before the target is opened, so in the one-argument form, where
        // both are the same file, creating the FileWriter does not truncate the input first.
        BufferedReader reader = new BufferedReader(new FileReader(src));
        try {
            while ((line = reader.readLine()) != null) {
                srcLines.add(line);
            }
        } finally {
            reader.close();
        }

        // Find the import elements the WSDL already has. Keep plugin imports
        // whose schema file exists and remove their namespaces from the map;
        // drop plugin imports whose schema file is missing.

        Writer writer = new FileWriter(target);
        try {
            int lineNum = 0;
            String importStart = null;
            String importEnd = null;
            Matcher matcher;

            for (; lineNum<srcLines.size(); lineNum++) {
                line = srcLines.get(lineNum);

                matcher = IMPORT_PATTERN.matcher(line);
                if (matcher.matches()) {
                    importStart = matcher.group(1);
                    importEnd = matcher.group(4);
                    break;
                }

                writer.write(line + '\n');
            }

            // By this point the target has already been opened and holds the copied lines.
            if (lineNum >= srcLines.size()) {
                throw new Error("Unable to find XSD import elements in WSDL.");
            }

            // The block ends at the first line that is not an import. A skipped line still
            // advances lineNum, so it is simply left out of the output.
            for (; lineNum<srcLines.size(); lineNum++) {
                line = srcLines.get(lineNum);

                matcher = IMPORT_PATTERN.matcher(line);
                if (!matcher.matches()) {
                    break;
                }

                String namespace = matcher.group(2);
                String location = matcher.group(3);
                if (isPluginNamespace(namespace)) {
                    // Existing schemaLocation values are resolved against the target's directory.
                    if (!new File(targetDir, location).exists()) {
                        continue;
                    }

                    namespaces.remove(namespace);
                }

                writer.write(line + '\n');
            }

            // Now just write out the import lines for all the namespaces left

            for (Map.Entry<String, String> e : namespaces.entrySet()) {
                // an empty parent would resolve against the filesystem root
                String location = (relXSDDir == null || relXSDDir.isEmpty())
                    ? e.getValue()
                    : new File(relXSDDir, e.getValue()).getPath();
                // we expect linux friendly path
                location = location.replace('\\', '/');

                // Prefix and suffix come from the first import. For a line such as `  <xsd:import
                // namespace="N" schemaLocation="a.xsd"/>`, they are "  <xsd" and "/>". The new
                // imports follow HashMap iteration order.
                writer.write(importStart + ":import namespace=\"" + e.getKey() + "\""
                    + " schemaLocation=\"" + location + "\"" + importEnd + "\n");
            }

            // Write out the rest of the WSDL

            for (; lineNum<srcLines.size(); lineNum++) {
                // lineNum still points at the first line after the import block, so that line and
                // all later ones are copied unchanged.
                writer.write(srcLines.get(lineNum) + '\n');
            }
        } finally {
            writer.close();
        }
    }
}
