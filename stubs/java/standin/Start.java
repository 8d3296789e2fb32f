// The start: runs the stand-in host in real time. Players named on the command line join (the first is an
// operator and the client's player); standard input is read a line at a time as console verbs, and its end
// stops the server.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

public final class Start {
    private static final String END = "\u0000end";

    public static void main(String[] args) throws Exception {
        Host.boot(Path.of(System.getProperty("mochi.run", "run")));
        for (String name : args) Host.join(name);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // the end of input stops the server all the same
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll();
            if (line == null) {
                Host.run(0.05);
                continue;
            }
            if (line.equals(END) || line.strip().equals("stop")) break;
            try {
                Host.console(line);
            } catch (Exception e) {
                Host.print("[host] " + line + ": " + e);
            }
        }
        Host.stop();
        System.exit(0);
    }

    private Start() {}
}
