/*
 * Starts a local nginx with its RTMP module, serving the FLV files of a folder under the vod
 * application, and stops it on close. The constructor writes a config into the folder, runs nginx
 * in the foreground and polls the port until it accepts. Because of this, url works as soon as the
 * constructor returns.
 */
package cn.soltetro.utils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Debian's nginx with its RTMP module, serving the FLV files of a folder at rtmp://127.0.0.1:port/vod/file. */
class NginxRtmp implements AutoCloseable {
	private final int port;
	private final Process nginx;

	NginxRtmp(File folder) throws Exception {
		// Binding port 0 finds a free port, which is released again for nginx to listen on.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File conf = new File(folder, "nginx.conf");
		// daemon off and master_process off keep nginx as the one process started here, so destroy
		// and waitFor stop it.
		Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\ndaemon off;\nmaster_process off;\n"
				+ "pid " + folder + "/nginx.pid;\nerror_log " + folder + "/error.log;\nevents { worker_connections 64; }\n"
				+ "rtmp { server { listen 127.0.0.1:" + port + "; application vod { play " + folder + "; } } }\n")
				.getBytes(StandardCharsets.UTF_8));
		nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", folder.getPath(), "-c", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(folder, "nginx.out")).start();
		// Up to 100 tries 50 ms apart, about 5 s; after that, nginx's own output goes into the
		// exception.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		close();
		throw new IllegalStateException("nginx did not start: " + new String(Files.readAllBytes(new File(folder, "nginx.out").toPath())));
	}

	String url(String app, String file) {
		return "rtmp://127.0.0.1:" + port + "/" + app + "/" + file;
	}

	@Override
	public void close() throws InterruptedException {
		nginx.destroy();
		nginx.waitFor();
	}
}
