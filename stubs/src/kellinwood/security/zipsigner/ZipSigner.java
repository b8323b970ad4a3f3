// Stand-in for kellinwood's ZipSigner: signs a zip as a jar with a bundled test key (testkey.p12
// beside this class), through the JDK's jdk.security.jarsigner.JarSigner.
package kellinwood.security.zipsigner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class ZipSigner {
	private static final String KEY_ALIAS = "testkey";
	private static final char[] KEY_PASSWORD = "testkey".toCharArray();

	private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();

	/** Only the built-in test key exists here, whatever the mode ("auto-testkey" in the app). */
	public void setKeymode(String keymode) {
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void signZip(String inputFile, String outputFile) throws IOException, GeneralSecurityException {
		progress("Signing " + inputFile, 0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream keyIn = ZipSigner.class.getResourceAsStream("testkey.p12");
		try {
			keyStore.load(keyIn, KEY_PASSWORD);
		} finally {
			keyIn.close();
		}
		PrivateKey key = (PrivateKey) keyStore.getKey(KEY_ALIAS, KEY_PASSWORD);
		JarSigner.Builder builder = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(keyStore.getCertificateChain(KEY_ALIAS))));
		ZipFile in = new ZipFile(inputFile);
		OutputStream out = new FileOutputStream(outputFile);
		try {
			// one event per entry, plus one for each of the three signature files
			final int total = in.size() + 3;
			builder.digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT")
					.eventHandler(new BiConsumer<String, String>() {
						private int done;

						@Override
						public void accept(String action, String entry) {
							done++;
							progress(action + " " + entry, Math.min(99, 100 * done / total));
						}
					}).build().sign(in, out);
		} finally {
			out.close();
			in.close();
		}
		progress("Signed " + outputFile, 100);
	}

	private void progress(String message, int percentDone) {
		ProgressEvent event = new ProgressEvent(message, percentDone);
		for (ProgressListener listener : listeners) {
			listener.onProgress(event);
		}
	}
}
