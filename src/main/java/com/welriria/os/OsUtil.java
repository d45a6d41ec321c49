package com.welriria.os;

import com.welriria.os.model.ProcessResponse;
import com.welriria.pkcs11.sc.CardVendor;
import com.welriria.smartbox.SmartBox;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Command line, Base64, child process and file helpers shared by the server and the card actions.
 */
public class OsUtil {

    /**
     * Reads the command line as NAME value pairs, e.g. ACTION GET_SLOTS VENDOR ... ; a trailing name
     * without a value is dropped.
     */
    public static Map<String, String> parseArgs(String[] args) {
        Map<String, String> parsed = new HashMap<>();
        // A repeated name keeps its last value. An odd count drops the last word, so {ACTION,
        // GET_SLOTS, VENDOR} gives {ACTION=GET_SLOTS}.
        for (int i = 0; i + 1 < args.length; i += 2) {
            parsed.put(args[i], args[i + 1]);
        }
        return parsed;
    }

    public static OsType getOsType() {
        // The empty default makes a missing property give UNKNOWN instead of failing on null.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            return OsType.WINDOWS;
        } else if (osName.contains("mac")) {
            return OsType.MAC;
        } else if (osName.contains("nux") || osName.contains("nix")) {
            return OsType.LINUX;
        }
        return OsType.UNKNOWN;
    }

    public static String encodeB64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeB64(String b64) {
        return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    /**
     * Runs this program again in a child JVM with the given arguments and waits for it; the
     * child's standard error passes through to ours. The vendor is not needed to start the child.
     */
    public static ProcessResponse runInProcessWithResult(List<String> args, CardVendor vendor) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Both property names are set so the child prints UTF-8 whichever one its JDK reads, which
        // matches the UTF-8 decoding of its output below.
        command.add("-Dsun.stdout.encoding=UTF-8");
        command.add("-Dstdout.encoding=UTF-8");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SmartBox.class.getName());
        command.addAll(args);

        // Standard error is inherited, so only standard output needs to be drained here.
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        String output;
        // The output is read to its end before waitFor, because a child that fills the pipe would
        // block and never exit.
        try (InputStream stdout = process.getInputStream()) {
            output = new String(stdout.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new ProcessResponse(process.waitFor(), output);
    }

    /**
     * Returns what follows the tag up to the end of the output, trimmed, since a signed document
     * may span several lines.
     */
    public static String getResultFromResponse(String output, String tag) throws IOException {
        int index = output.indexOf(tag);
        if (index < 0) {
            throw new IOException("No " + tag + " in the process output");
        }
        // Everything after the first occurrence of the tag is returned, so text printed before the
        // tag is ignored.
        return output.substring(index + tag.length()).trim();
    }

    public static Path writeTextToFile(String text, Path path, boolean append) throws IOException {
        // Appending creates a missing file; otherwise writeString creates or truncates it.
        if (append) {
            return Files.writeString(path, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    public static Path getTempFilePath(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir"), name);
    }
}
