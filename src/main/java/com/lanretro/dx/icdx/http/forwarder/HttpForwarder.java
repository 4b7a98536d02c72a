/*
 * Command-line entry that loads JSON settings from a file, links a status module fed by an
 * InputStub over the input to an HTTP forwarder module through one shared Pipe, runs both and
 * turns the outcome into an exit code.
 */
package com.lanretro.dx.icdx.http.forwarder;

import com.lanretro.lib.msg.*;
import com.lanretro.lib.queue.Pipe;
import com.lanretro.lib.util.*;

import input.InputStub;

import java.io.*;
import java.nio.file.*;

import org.slf4j.*;

public class HttpForwarder {

    private static final Logger logger = LoggerFactory.getLogger(HttpForwarder.class);

    public static void main(String[] args) {
        // Exactly one argument, the settings path, is accepted; anything else exits with 2, which
        // run never returns.
        if (args.length != 1) {
            System.err.println("Usage: HttpForwarder <settings.json> < events.jsonl");
            System.exit(2);
        }
        System.exit(run(Path.of(args[0]), System.in));
    }

    /** Runs the program over the input; gives the exit code. */
    public static int run(Path settingsFile, InputStream input) {
        try {
            Settings settings = new Settings(Json.read(Files.readAllBytes(settingsFile)));
            Pipe<Message> queue = new Pipe<>();
            StatusModule status = new StatusModule(settings, new InputStub(input), queue);
            HttpForwarderModule forwarder = new HttpForwarderModule(settings, queue);
            // Both modules are initialised before either starts, so an exception from either init
            // reaches the catch and gives 1 before anything runs.
            status.init();
            forwarder.init();
            status.start();
            forwarder.start();
            // Only the forwarder is joined, and the status report is logged after it ends, so the
            // report follows the last forwarding.
            forwarder.join();
            status.report();
            return forwarder.failed() ? 1 : 0;
        } catch (Exception e) {
            logger.error(e instanceof IOException ? Exceptions.friendlyMessage(e) : e.getMessage());
            return 1;
        }
    }
}
