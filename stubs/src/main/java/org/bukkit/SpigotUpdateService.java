// Stand-in for the SpigotMC update service, answered in this process with no network: a request to
// https://api.spigotmc.org/legacy/update.php gives the version in the system property spigot.published.version;
// with the property unset it fails, as on a machine that is offline. Every other https address fails too.
package org.bukkit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

class SpigotUpdateService extends URLStreamHandler {

    // Installed once in the JVM, before any plugin makes an https URL.
    static void install() {
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new SpigotUpdateService() : null);
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            @Override
            public void connect() {
            }

            @Override
            public InputStream getInputStream() throws IOException {
                String version = System.getProperty("spigot.published.version");
                if (version == null || !url.getHost().equals("api.spigotmc.org") || !url.getPath().equals("/legacy/update.php")) {
                    throw new UnknownHostException(url.getHost());
                }
                return new ByteArrayInputStream(version.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
